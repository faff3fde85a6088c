import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Loads every file the game reads, as a plain resource on the class path; openPacks notes which
// packs (.pk2) are there, so that exists() answers for them.
public final class ResourceLoader {

	private static String[] packs = new String[0];

	public static void openPacks(String[] files, byte count) {
		String[] found = new String[count];
		byte n = 0;
		for (byte i = 0; i < count; i++) {
			InputStream in = open(files[i]);
			if (in != null) {
				found[n++] = files[i].startsWith("/") ? files[i].substring(1) : files[i];
				close(in);
			}
		}
		packs = new String[n];
		System.arraycopy(found, 0, packs, 0, n);
	}

	// the files are plain resources: no archive stays open between reads
	public static void openArchive() {
	}

	public static void closeArchive() {
	}

	public static boolean exists(String name) {
		for (int i = 0; i < packs.length; i++) {
			if (packs[i].equals(name)) {
				return true;
			}
		}
		InputStream in = open("/" + name);
		close(in);
		return in != null;
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] loadBytes(String name) throws IOException {
		InputStream in = open("/" + name);
		if (in == null) {
			throw new IOException(name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int read;
		try {
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
		} finally {
			close(in);
		}
		return out.toByteArray();
	}

	public static byte[] readBytes(String name) {
		try {
			return loadBytes(name);
		} catch (IOException e) {
			return null;
		}
	}

	private static InputStream open(String path) {
		return ResourceLoader.class.getResourceAsStream(path);
	}

	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}
}
