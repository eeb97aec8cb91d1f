/* Replacement for ZBar's Android binding (net.sourceforge.zbar): an image to scan. Only "Y800"
 * (8-bit greyscale, width*height bytes, e.g. the Y plane that starts an NV21 camera frame) is read. */
package net.sourceforge.zbar;

public class Image {

	final int width, height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
