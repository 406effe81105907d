// Inputs for the motion-capture self-checks (MocapSelfTest, Mocap3DSelfTest) under src/selftest/mocap/:
// a plain drawn cartoon person (skin-coloured head with a face, shirt, trousers) on a plain grey
// background, standing and facing the camera, its right arm raised straight up and its left arm held out
// to the side, drawn so that the real pose networks (BlazePose, mocap3d/) read it as a person.
//   kisi_kol_yukarida.jpg          the figure, 442 x 586
//   kisi_kol_yukarida.vision.json  its joint positions as drawn (normalised, origin bottom left, y up),
//                                  written here from the drawing itself, not measured by any framework
//   dizi_kaydirma/NN.png           24 frames, 640 x 480: the figure walks to the right
//   dizi_yalpalama/NN.png          24 frames, 640 x 480: the figure sways (rotates about its hips)
// Run from the repo root:  java stubs/gen/MocapSamples.java [output folder, default src/selftest/mocap]
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class MocapSamples {
    static final int W = 442, H = 586;

    /** Joints in the 442 x 586 picture; "left"/"right" are the person's own sides (right is on the image's left). */
    static Map<String, double[]> joints() {
        Map<String, double[]> j = new LinkedHashMap<>();
        j.put("nose_joint", new double[]{221, 124});
        j.put("left_eye_joint", new double[]{231, 114});
        j.put("right_eye_joint", new double[]{211, 114});
        j.put("left_ear_joint", new double[]{243, 118});
        j.put("right_ear_joint", new double[]{199, 118});
        j.put("neck_1_joint", new double[]{221, 160});
        j.put("left_shoulder_1_joint", new double[]{258, 174});
        j.put("right_shoulder_1_joint", new double[]{184, 174});
        j.put("left_forearm_joint", new double[]{336, 178});
        j.put("right_forearm_joint", new double[]{181, 98});
        j.put("left_hand_joint", new double[]{404, 182});
        j.put("right_hand_joint", new double[]{178, 32});
        j.put("root", new double[]{221, 320});
        j.put("left_upLeg_joint", new double[]{241, 320});
        j.put("right_upLeg_joint", new double[]{201, 320});
        j.put("left_leg_joint", new double[]{246, 415});
        j.put("right_leg_joint", new double[]{196, 415});
        j.put("left_foot_joint", new double[]{250, 505});
        j.put("right_foot_joint", new double[]{192, 505});
        return j;
    }

    static final Color BACKGROUND = new Color(196, 200, 204), SKIN = new Color(224, 172, 138),
        SKIN_SHADE = new Color(196, 140, 108), HAIR = new Color(58, 40, 30), SHIRT = new Color(178, 44, 52),
        TROUSERS = new Color(42, 58, 96), SHOES = new Color(30, 28, 30), FEATURES = new Color(40, 30, 28),
        LIPS = new Color(160, 80, 74);
    /** How far down the upper arm the shirt's sleeve reaches (0 shoulder, 1 elbow). */
    static final double SLEEVE = 0.8;

    static void line(Graphics2D g, double[] a, double[] b) {
        g.draw(new java.awt.geom.Line2D.Double(a[0], a[1], b[0], b[1]));
    }

    static void stroke(Graphics2D g, Color c, float width) {
        g.setColor(c);
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    }

    /**
     * Draws the figure with [t] mapping picture coordinates onto [img]: a plain cartoon person (skin-coloured
     * head with hair and a face, red shirt with sleeves, bare forearms and hands, dark trousers and shoes)
     * whose joints sit exactly on [joints].
     */
    static void figure(BufferedImage img, AffineTransform t) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.transform(t);
        Map<String, double[]> j = joints();
        double[] ls = j.get("left_shoulder_1_joint"), rs = j.get("right_shoulder_1_joint");
        double[] lh = j.get("left_upLeg_joint"), rh = j.get("right_upLeg_joint");
        double[] neck = j.get("neck_1_joint");

        // legs: trousers from the hips to the ankles, shoes pointing outwards a little
        stroke(g, TROUSERS, 30f);
        for (String side : new String[]{"left", "right"}) {
            line(g, j.get(side + "_upLeg_joint"), j.get(side + "_leg_joint"));
            line(g, j.get(side + "_leg_joint"), j.get(side + "_foot_joint"));
        }
        java.awt.geom.Path2D.Double pelvis = new java.awt.geom.Path2D.Double();
        pelvis.moveTo(rh[0] - 16, rh[1] - 14); pelvis.lineTo(lh[0] + 16, lh[1] - 14);
        pelvis.lineTo(lh[0] + 15, lh[1] + 16); pelvis.lineTo(rh[0] - 15, rh[1] + 16); pelvis.closePath();
        g.setColor(TROUSERS);
        g.fill(pelvis);
        stroke(g, SHOES, 16f);
        for (String side : new String[]{"left", "right"}) {
            double[] p = j.get(side + "_foot_joint");
            double dx = side.equals("left") ? 14 : -14;
            line(g, new double[]{p[0], p[1] + 4}, new double[]{p[0] + dx, p[1] + 12});
        }

        // neck and torso: a shirt from the shoulders down over the hips' top
        stroke(g, SKIN_SHADE, 20f);
        line(g, neck, new double[]{neck[0], neck[1] - 22});
        java.awt.geom.Path2D.Double torso = new java.awt.geom.Path2D.Double();
        torso.moveTo(rs[0] - 6, rs[1] - 8);
        torso.quadTo(neck[0], neck[1] - 6, ls[0] + 6, ls[1] - 8);
        torso.lineTo(ls[0] + 4, ls[1] + 40);
        torso.lineTo(lh[0] + 15, lh[1] - 4);
        torso.lineTo(rh[0] - 15, rh[1] - 4);
        torso.lineTo(rs[0] - 4, rs[1] + 40);
        torso.closePath();
        g.setColor(SHIRT);
        g.fill(torso);
        stroke(g, SKIN, 8f);
        g.draw(new java.awt.geom.Arc2D.Double(neck[0] - 11, neck[1] - 14, 22, 16, 200, 140, java.awt.geom.Arc2D.OPEN));

        // arms: sleeves on the upper arms, bare forearms, hands
        for (String side : new String[]{"left", "right"}) {
            double[] s = j.get(side + "_shoulder_1_joint"), e = j.get(side + "_forearm_joint"), h = j.get(side + "_hand_joint");
            stroke(g, SKIN, 18f);
            line(g, e, h);
            stroke(g, SKIN, 21f);
            line(g, s, e);
            stroke(g, SHIRT, 27f);
            line(g, s, new double[]{s[0] + (e[0] - s[0]) * SLEEVE, s[1] + (e[1] - s[1]) * SLEEVE});
            double ux = (h[0] - e[0]), uy = (h[1] - e[1]), n = Math.hypot(ux, uy);
            g.setColor(SKIN);
            g.fill(new java.awt.geom.Ellipse2D.Double(h[0] + ux / n * 6 - 12, h[1] + uy / n * 6 - 12, 24, 24));
        }

        // head: ears, face, hair, eyes, brows, nose, mouth
        double hx = 221, hy = 118;
        g.setColor(SKIN_SHADE);
        g.fill(new java.awt.geom.Ellipse2D.Double(hx - 26, hy - 8, 10, 16));
        g.fill(new java.awt.geom.Ellipse2D.Double(hx + 16, hy - 8, 10, 16));
        g.setColor(SKIN);
        g.fill(new java.awt.geom.Ellipse2D.Double(hx - 22, hy - 30, 44, 58));
        g.setColor(HAIR);
        java.awt.geom.Area hair = new java.awt.geom.Area(new java.awt.geom.Ellipse2D.Double(hx - 24, hy - 34, 48, 40));
        hair.subtract(new java.awt.geom.Area(new java.awt.geom.Ellipse2D.Double(hx - 20, hy - 16, 40, 50)));
        g.fill(hair);
        for (double[] eye : new double[][]{j.get("left_eye_joint"), j.get("right_eye_joint")}) {
            g.setColor(Color.WHITE);
            g.fill(new java.awt.geom.Ellipse2D.Double(eye[0] - 5, eye[1] - 3, 10, 6));
            g.setColor(FEATURES);
            g.fill(new java.awt.geom.Ellipse2D.Double(eye[0] - 2.5, eye[1] - 2.5, 5, 5));
            stroke(g, HAIR, 2.2f);
            line(g, new double[]{eye[0] - 6, eye[1] - 7}, new double[]{eye[0] + 6, eye[1] - 7});
        }
        double[] nose = j.get("nose_joint");
        stroke(g, SKIN_SHADE, 2.5f);
        line(g, new double[]{nose[0], nose[1] - 8}, new double[]{nose[0] - 2, nose[1] + 1});
        line(g, new double[]{nose[0] - 2, nose[1] + 1}, new double[]{nose[0] + 3, nose[1] + 1});
        stroke(g, LIPS, 3f);
        g.draw(new java.awt.geom.Arc2D.Double(nose[0] - 8, nose[1] + 2, 16, 10, 200, 140, java.awt.geom.Arc2D.OPEN));
        g.dispose();
    }

    static void write(BufferedImage img, File f) throws Exception {
        f.getParentFile().mkdirs();
        String ext = f.getName().endsWith(".jpg") ? "jpg" : "png";
        if (!ImageIO.write(img, ext, f)) throw new IllegalStateException("no writer for " + f);
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "src/selftest/mocap");
        BufferedImage one = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        figure(one, new AffineTransform());
        write(one, new File(dir, "kisi_kol_yukarida.jpg"));

        StringBuilder js = new StringBuilder("{\n  \"_about\": \"joint positions of the drawn figure, from stubs/gen/MocapSamples.java (x/442, 1 - y/586)\"");
        for (Map.Entry<String, double[]> e : joints().entrySet()) {
            js.append(String.format(Locale.ROOT, ",\n  \"%s\": [%.4f, %.4f]", e.getKey(), e.getValue()[0] / W, 1 - e.getValue()[1] / H));
        }
        js.append("\n}\n");
        dir.mkdirs();
        Files.writeString(new File(dir, "kisi_kol_yukarida.vision.json").toPath(), js.toString());

        // sequences in 640 x 480 frames: the figure at 0.8 scale, hips near the frame's middle
        int n = 24;
        for (int i = 0; i < n; i++) {
            BufferedImage f = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            AffineTransform t = new AffineTransform();
            t.translate(120 + i * 12, 10);
            t.scale(0.8, 0.8);
            t.translate(-221 + 221, 0);
            figure(f, t);
            write(f, new File(dir, String.format("dizi_kaydirma/%02d.png", i)));

            BufferedImage r = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            AffineTransform u = new AffineTransform();
            u.translate(320, 266);
            u.rotate(Math.toRadians(15 * Math.sin(2 * Math.PI * i / n)));
            u.scale(0.8, 0.8);
            u.translate(-221, -320);
            figure(r, u);
            write(r, new File(dir, String.format("dizi_yalpalama/%02d.png", i)));
        }
    }
}
