package ftp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Icone do Omega-FTP, desenhado em codigo para nao depender de imagem
 * externa.
 *
 * Visual: placa arredondada em gradiente azul-marinho, brilho sutil no
 * centro, borda clara e dois arcos de mira ao fundo; a letra grega Ω fica
 * na frente em degrade ciano com contorno luminoso.
 * Os elementos de fundo so aparecem quando ha resolucao suficiente.
 */
public final class OmegaIcon {

    private static final Color PLATE_TOP    = new Color(0x0B2038);
    private static final Color PLATE_BOTTOM = new Color(0x061321);
    private static final Color GLOW         = new Color(0x1E6BA8);
    private static final Color EDGE         = new Color(0x2A7FC4);

    private static final Color OMEGA_TOP    = new Color(0x9BF0FF);
    private static final Color OMEGA_BOTTOM = new Color(0x00A6E6);
    private static final Color RING         = new Color(0x00C8FF);

    private OmegaIcon() {
    }

    /** Versoes do icone em varios tamanhos, para a janela usar a melhor. */
    public static List<Image> iconImages() {
        List<Image> images = new ArrayList<Image>();
        // Sizes run from 16 to 256, so the window system can pick a size without scaling much.
        for (int size : new int[] {16, 20, 24, 32, 40, 48, 64, 128, 256}) {
            images.add(render(size));
        }
        return images;
    }

    /** Desenha o icone num BufferedImage ARGB. */
    public static BufferedImage render(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // All measurements are fractions of size, so every rendered size has the same proportions.
        // At 256 the margin is about 11.5 px.
        double m = size * 0.045;                  // margem da placa
        double side = size - 2 * m;
        double arc = size * 0.22;

        RoundRectangle2D.Double plate =
                new RoundRectangle2D.Double(m, m, side, side, arc, arc);

        // placa: gradiente diagonal azul-marinho
        g.setPaint(new GradientPaint(0, (float) m, PLATE_TOP, size, size, PLATE_BOTTOM));
        g.fill(plate);

        // brilho sutil no centro (some em icones pequenos)
        if (size >= 32) {
            g.setPaint(new RadialGradientPaint(
                    new Point2D.Double(size * 0.5, size * 0.45), (float) (size * 0.52),
                    new float[] {0f, 1f},
                    new Color[] {new Color(GLOW.getRed(), GLOW.getGreen(), GLOW.getBlue(), 110),
                                 new Color(GLOW.getRed(), GLOW.getGreen(), GLOW.getBlue(), 0)}));
            g.fill(plate);
        }

        // borda fina da placa
        g.setPaint(EDGE);
        // The border is never thinner than 1 px, otherwise it would disappear at 16 px, where 16 *
        // 0.022 is about 0.35.
        g.setStroke(new BasicStroke((float) Math.max(1.0, size * 0.022)));
        g.draw(plate);

        // arcos de mira ao fundo (so em tamanhos >= 32)
        if (size >= 32) {
            double inset = size * 0.105;
            double ds = size - 2 * inset;
            g.setStroke(new BasicStroke((float) (size * 0.024),
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setPaint(new Color(RING.getRed(), RING.getGreen(), RING.getBlue(), 120));
            // The two 128-degree arcs start 180 degrees apart (26 and 206), leaving two symmetric
            // 52-degree gaps.
            g.draw(new Arc2D.Double(inset, inset, ds, ds, 26, 128, Arc2D.OPEN));
            g.draw(new Arc2D.Double(inset, inset, ds, ds, 206, 128, Arc2D.OPEN));
        }

        // O-mega em primeiro plano
        Path2D omega = omegaPath(size);
        // Small sizes use a thicker stroke and, in omegaPath, a larger radius, so the letter stays
        // readable. At 16 px the stroke is 2.56 px.
        float stroke = (float) (size * (size <= 24 ? 0.16 : 0.115));

        // brilho atras da letra (simula contorno luminoso)
        if (size >= 32) {
            g.setPaint(new Color(RING.getRed(), RING.getGreen(), RING.getBlue(), 32));
            // The wider, fainter stroke is drawn first and the narrower one over it, building the
            // halo from the outside in before the solid letter.
            g.setStroke(new BasicStroke(stroke * 2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(omega);
            g.setPaint(new Color(RING.getRed(), RING.getGreen(), RING.getBlue(), 60));
            g.setStroke(new BasicStroke(stroke * 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(omega);
        }

        // Omega em degrade vertical ciano
        g.setPaint(new GradientPaint(0, (float) (size * 0.25), OMEGA_TOP,
                0, (float) (size * 0.80), OMEGA_BOTTOM));
        g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(omega);

        // The Graphics is released before the image is returned. Drawing on img afterwards needs a
        // new createGraphics().
        g.dispose();
        return img;
    }

    /** Omega desenhado manualmente: arco de 296 graus + dois pes retos. */
    private static Path2D omegaPath(int size) {
        double cx = size * 0.5;
        double cy = size * 0.46;
        double r = size * (size <= 24 ? 0.255 : 0.215);
        // Arc2D angles run counter-clockwise with y pointing up, so -58 degrees is the lower
        // right. 296 degrees later the arc ends at 238 degrees, the lower left.
        double startDeg = -58.0;
        double extent = 296.0;                 // abertura de 64 graus no centro de baixo
        double endDeg = startDeg + extent;

        Path2D path = new Path2D.Double();
        path.append(new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, startDeg, extent, Arc2D.OPEN), false);

        double leg = size * 0.17;              // comprimento dos pes
        // pe da direita (ponta inferior-direita do arco)
        double ax = cx + r * Math.cos(Math.toRadians(startDeg));
        // Subtracting the sine converts from arc angles to screen y, which grows downward, so the
        // feet land on the actual arc ends.
        double ay = cy - r * Math.sin(Math.toRadians(startDeg));
        path.moveTo(ax, ay);
        // The right foot runs outward to the right and the left foot to the left. Both are
        // horizontal, at the height of their arc end.
        path.lineTo(ax + leg, ay);
        // pe da esquerda
        double bx = cx + r * Math.cos(Math.toRadians(endDeg));
        double by = cy - r * Math.sin(Math.toRadians(endDeg));
        path.moveTo(bx, by);
        path.lineTo(bx - leg, by);

        return path;
    }
}
