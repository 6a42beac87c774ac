/*
 * Adds an event's name, date and description to BaseEntity's fields. Both constructors build a
 * fresh EventSchema and set the entity name "Event"; the constructor taking an id keeps an id read
 * from storage.
 */
package com.ixrovel.cutpaper.entity;

import com.ixrovel.cutpaper.schema.EventSchema;
import com.ixrovel.cutpaper.schema.Schema;

import java.util.Date;

/**
 * Each instance holds its own EventSchema, which DbHelper uses to store, update and delete it.
 */
public class Event extends BaseEntity {

	private String eventName;
	private Date eventDate;
	private String description;

	private Schema schema;

	public Event() {
		// BaseEntity's no-argument constructor runs implicitly first, so a new Event gets a random
		// id and isNew true.
		schema =new EventSchema();
		setEntityName("Event");
	}

	public Event(String id) {
		super(id);
		schema =new EventSchema();
		setEntityName("Event");
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Schema getSchema() {
		return schema;
	}

	/**
	 * Returns eventName unchanged, for the spinners.
	 */
	@Override
	public String toString() {
		return eventName;
	}
}
