/*
 * Loads files from the jar root and caches each one by name, first as bytes and, once decoded, as
 * an Image under the same key. release drops the entry, so the next load reads the jar again.
 */
package game.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Files at the jar's root, kept by name until released
public final class ResourceLoader {
	private static ResourceLoader instance;
	private Hashtable loaded = new Hashtable();

	public static ResourceLoader getInstance() {
		if (instance == null)
			instance = new ResourceLoader();
		return instance;
	}

	public byte[] loadBytes(String name) {
		Object cached = loaded.get(name);
		// An Image cached under this name is not bytes, so the file is read from the jar anew.
		if (cached instanceof byte[])
			return (byte[]) cached;
		byte[] data = null;
		try {
			InputStream is = getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = is.read(buffer)) != -1)
				bos.write(buffer, 0, read);
			is.close();
			data = bos.toByteArray();
			// Only a complete read is cached; on failure the method returns null.
			loaded.put(name, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	// the image takes the place of its bytes
	public Image loadImage(String name) {
		Object cached = loaded.get(name);
		if (cached instanceof Image)
			return (Image) cached;
		byte[] data = loadBytes(name);
		Image image = Image.createImage(data, 0, data.length);
		loaded.put(name, image);
		return image;
	}

	public void release(String name) {
		loaded.remove(name);
	}
}
