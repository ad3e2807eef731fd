// Stand-in for the cloud video service, which can't be had here: the pictures it serves (JPEG
// frames of live and recorded streams, animated GIF previews of motion events).
package videoservice;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

class Pictures {
	/**
	 * A w x h picture with the given lines of text, a tint per camera, and, when mark is true, a
	 * crosshair where pan (-180..180) and tilt (-90..90) point. A bar shows progress (0..1) unless
	 * it is negative.
	 */
	static BufferedImage draw(int w, int h, String camera, boolean mark, int pan, int tilt, double progress, String... lines) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((camera.hashCode() & 0xff) / 255f, 0.5f, 0.35f));
		g.fillRect(0, 0, w, h);
		int size = Math.max(8, h / 14);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		g.setColor(Color.WHITE);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], size / 2, (i + 1) * (size + 2));
		if (mark) {
			int x = w / 2 + pan * (w / 2) / 180, y = h / 2 - tilt * (h / 2) / 90, r = Math.max(4, h / 10);
			g.setColor(Color.RED);
			g.drawOval(x - r, y - r, 2 * r, 2 * r);
			g.drawLine(x - 2 * r, y, x + 2 * r, y);
			g.drawLine(x, y - 2 * r, x, y + 2 * r);
		}
		if (progress >= 0) {
			g.setColor(Color.YELLOW);
			g.fillRect(0, h - size / 2, (int) (w * Math.min(1, progress)), size / 2);
		}
		g.dispose();
		return img;
	}

	static byte[] jpeg(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** An animated GIF looping over the frames, delay in hundredths of a second. */
	static byte[] gif(List<BufferedImage> frames, int delay) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frames.get(0)), null);
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
		IIOMetadataNode control = child(root, "GraphicControlExtension");
		control.setAttribute("disposalMethod", "none");
		control.setAttribute("userInputFlag", "FALSE");
		control.setAttribute("transparentColorFlag", "FALSE");
		control.setAttribute("delayTime", "" + delay);
		control.setAttribute("transparentColorIndex", "0");
		IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
		loop.setAttribute("applicationID", "NETSCAPE");
		loop.setAttribute("authenticationCode", "2.0");
		loop.setUserObject(new byte[] {1, 0, 0}); // loop for ever
		child(root, "ApplicationExtensions").appendChild(loop);
		meta.setFromTree(format, root);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (BufferedImage f : frames)
				writer.writeToSequence(new IIOImage(f, null, meta), null);
			writer.endWriteSequence();
		}
		writer.dispose();
		return bytes.toByteArray();
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++)
			if (root.item(i).getNodeName().equals(name))
				return (IIOMetadataNode) root.item(i);
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
