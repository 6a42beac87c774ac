/*
 * Base class for Event, Item, Profile and Vendor. It holds the id, a flag for new versus stored,
 * and audit fields: local and server version, creator, modifier and their dates. Each subclass
 * supplies getSchema, which returns the schema that names its table.
 */
package com.ixrovel.cutpaper.entity;

import com.ixrovel.cutpaper.schema.Schema;

import java.util.Date;
import java.util.UUID;

/**
 * The fields every stored entity shares. A new entity gets a lower-case UUID as its id and is
 * inserted on its first save; one read back from a row keeps the row's id and is updated.
 */
public abstract class BaseEntity {

	private String id;

	/**
	 * Only the no-argument constructor sets this to true, and after construction setNew is the
	 * only way to change it.
	 */
	private boolean isNew;

	/**
	 * Each subclass constructor sets this to its own class name, for example "Item".
	 */
	private String entityName;

	private long version;

	private long serverVersion;

	private String createdBy;

	private Date createdDate;

	private String lastModifiedBy;

	private Date lastModifiedDate;

	public BaseEntity() {
		id = UUID.randomUUID().toString().toLowerCase();
		isNew = true;
	}

	/**
	 * Stores the given id without any check for null or format.
	 */
	public BaseEntity(String id) {
		this.id = id;
		isNew = false;
	}

	public String getId() {
		return id;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public long getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(long serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public abstract Schema getSchema();
}
