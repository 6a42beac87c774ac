/*
 * Stand-in for ZBar's net.sourceforge.zbar.Image (ZBar is not served): a frame of the given size
 * and fourcc format ("Y800": 8-bit luminance, width*height bytes first in the buffer).
 */
package net.sourceforge.zbar;

public class Image {
	private int width;
	private int height;
	private String format;
	private byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getFormat() {
		return format;
	}
}
