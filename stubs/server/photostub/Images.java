// Part of the stub server that stands in for the photo-sharing service: draws, reads and scales the stereo images.
package photostub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Images {

	static final int EYE_W = 640, EYE_H = 480;

	/**
	 * Draws a side-by-side pair (left|right) from a scene: shapes separated by ';', each
	 * "bg #sky #ground horizonY", "circle #rgb cx cy r d", "rect #rgb x y w h d" or
	 * "tri #rgb x1 y1 x2 y2 x3 y3 d", drawn in order; d is the disparity in pixels (the
	 * shape sits d pixels further left in the right eye, so a larger d is nearer).
	 */
	static BufferedImage drawScene(String scene) {
		BufferedImage pair = new BufferedImage(EYE_W * 2, EYE_H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = pair.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int eye = 0; eye < 2; eye++) {
			g.setClip(eye * EYE_W, 0, EYE_W, EYE_H);
			for (String shape : scene.split(";")) {
				String[] t = shape.trim().split("\\s+");
				if (t.length < 2)
					continue;
				g.setColor(Color.decode(t[1]));
				if (t[0].equals("bg")) {
					g.fillRect(eye * EYE_W, 0, EYE_W, EYE_H);
					g.setColor(Color.decode(t[2]));
					g.fillRect(eye * EYE_W, Integer.parseInt(t[3]), EYE_W, EYE_H);
					continue;
				}
				int[] v = new int[t.length - 2];
				for (int i = 0; i < v.length; i++)
					v[i] = Integer.parseInt(t[i + 2]);
				int x0 = eye * EYE_W - (eye == 1 ? v[v.length - 1] : 0);
				if (t[0].equals("circle")) {
					g.fillOval(x0 + v[0] - v[2], v[1] - v[2], 2 * v[2], 2 * v[2]);
				} else if (t[0].equals("rect")) {
					g.fillRect(x0 + v[0], v[1], v[2], v[3]);
				} else if (t[0].equals("tri")) {
					g.fillPolygon(new int[] { x0 + v[0], x0 + v[2], x0 + v[4] }, new int[] { v[1], v[3], v[5] }, 3);
				}
				g.setColor(Color.decode(t[1]).darker());
				g.setStroke(new BasicStroke(3));
				if (t[0].equals("circle"))
					g.drawOval(x0 + v[0] - v[2], v[1] - v[2], 2 * v[2], 2 * v[2]);
				else if (t[0].equals("rect"))
					g.drawRect(x0 + v[0], v[1], v[2], v[3]);
			}
		}
		g.dispose();
		return pair;
	}

	/** An uploaded photo as a side-by-side pair: a .jps is one, an .mpo's first two images are put side by side. */
	static BufferedImage readUpload(byte[] data) throws IOException {
		BufferedImage left = ImageIO.read(new ByteArrayInputStream(data));
		if (left == null)
			throw new IOException("The file is not a JPEG image");
		BufferedImage right = null;
		int next = endOfImage(data);
		if (next > 0)
			right = ImageIO.read(new ByteArrayInputStream(data, next, data.length - next));
		if (right == null)
			return scale(left, left.getWidth(), left.getHeight());
		BufferedImage pair = new BufferedImage(left.getWidth() * 2, left.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = pair.createGraphics();
		g.drawImage(left, 0, 0, null);
		g.drawImage(right, left.getWidth(), 0, left.getWidth(), left.getHeight(), null);
		g.dispose();
		return pair;
	}

	/** The offset of the next SOI after the first JPEG image's EOI, or -1; walks the segments so an embedded thumbnail is skipped. */
	private static int endOfImage(byte[] b) {
		int i = 2;
		while (i + 3 < b.length) {
			if ((b[i] & 0xff) != 0xff)
				return -1;
			int m = b[i + 1] & 0xff;
			if (m == 0xd9) {
				for (int j = i + 2; j + 1 < b.length; j++)
					if ((b[j] & 0xff) == 0xff && (b[j + 1] & 0xff) == 0xd8)
						return j;
				return -1;
			}
			if (m == 0xff || m == 0x01 || (m >= 0xd0 && m <= 0xd7)) {
				i += m == 0xff ? 1 : 2;
				continue;
			}
			i += 2 + ((b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff));
			if (m == 0xda) {
				while (i + 1 < b.length && !((b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) != 0
						&& ((b[i + 1] & 0xff) < 0xd0 || (b[i + 1] & 0xff) > 0xd7)))
					i++;
			}
		}
		return -1;
	}

	static BufferedImage scale(BufferedImage src, int w, int h) {
		BufferedImage dst = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
		g.dispose();
		return dst;
	}

	/** The left eye, centre-cropped to a square and scaled to size x size. */
	static BufferedImage thumb(BufferedImage pair, int size) {
		int w = pair.getWidth() / 2, h = pair.getHeight(), s = Math.min(w, h);
		return scale(pair.getSubimage((w - s) / 2, (h - s) / 2, s, s), size, size);
	}

	/** The pair scaled to fit maxW x maxH (never enlarged). */
	static BufferedImage fit(BufferedImage pair, int maxW, int maxH) {
		double k = Math.min(1.0, Math.min(maxW / (double) pair.getWidth(), maxH / (double) pair.getHeight()));
		return scale(pair, (int) Math.round(pair.getWidth() * k), (int) Math.round(pair.getHeight() * k));
	}

	/** The pair scaled to w x h, with the text drawn on each half's lower right corner when a watermark is asked. */
	static BufferedImage parallel(BufferedImage pair, int w, int h, String watermark) {
		BufferedImage img = scale(pair, w, h);
		if (watermark != null) {
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 16)));
			int tw = g.getFontMetrics().stringWidth(watermark);
			for (int eye = 0; eye < 2; eye++) {
				int x = (eye + 1) * w / 2 - tw - h / 30, y = h - h / 30;
				g.setColor(new Color(0, 0, 0, 140));
				g.drawString(watermark, x + 2, y + 2);
				g.setColor(new Color(255, 255, 255, 200));
				g.drawString(watermark, x, y);
			}
			g.dispose();
		}
		return img;
	}

	/** A 100 x 100 avatar: a square in a colour taken from the name, with its initial. */
	static BufferedImage avatar(String name) {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
		g.fillRect(0, 0, 100, 100);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 60));
		String s = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
		g.drawString(s, 50 - g.getFontMetrics().stringWidth(s) / 2, 72);
		g.dispose();
		return img;
	}

	static byte[] jpeg(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
