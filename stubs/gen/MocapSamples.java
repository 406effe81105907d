// Inputs for the motion-capture self-checks (MocapSelfTest, Mocap3DSelfTest) under src/selftest/mocap/:
// a plain light stick figure on a dark frame, standing and facing the camera, its right arm raised
// straight up and its left arm held out to the side; the stand-in pose models (stubs/gen/mocap_models.py)
// read such a figure as the person.
//   kisi_kol_yukarida.jpg          the figure, 442 x 586
//   kisi_kol_yukarida.vision.json  its joint positions as drawn (normalised, origin bottom left, y up),
//                                  written here from the drawing itself, not measured by any framework
//   dizi_kaydirma/NN.png           24 frames, 640 x 480: the figure walks to the right
//   dizi_yalpalama/NN.png          24 frames, 640 x 480: the figure sways (rotates about its hips)
// Run from the repo root:  java stubs/gen/MocapSamples.java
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
        j.put("left_forearm_joint", new double[]{318, 176});
        j.put("right_forearm_joint", new double[]{180, 114});
        j.put("left_hand_joint", new double[]{378, 178});
        j.put("right_hand_joint", new double[]{178, 58});
        j.put("root", new double[]{221, 320});
        j.put("left_upLeg_joint", new double[]{241, 320});
        j.put("right_upLeg_joint", new double[]{201, 320});
        j.put("left_leg_joint", new double[]{246, 415});
        j.put("right_leg_joint", new double[]{196, 415});
        j.put("left_foot_joint", new double[]{250, 505});
        j.put("right_foot_joint", new double[]{192, 505});
        return j;
    }

    /** Draws the figure with [t] mapping picture coordinates onto [img]. */
    static void figure(BufferedImage img, AffineTransform t) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(18, 20, 26));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.transform(t);
        Map<String, double[]> j = joints();
        g.setColor(new Color(235, 235, 230));
        g.setStroke(new BasicStroke(18f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        String[][] limbs = {
            {"right_shoulder_1_joint", "right_forearm_joint"}, {"right_forearm_joint", "right_hand_joint"},
            {"left_shoulder_1_joint", "left_forearm_joint"}, {"left_forearm_joint", "left_hand_joint"},
            {"right_upLeg_joint", "right_leg_joint"}, {"right_leg_joint", "right_foot_joint"},
            {"left_upLeg_joint", "left_leg_joint"}, {"left_leg_joint", "left_foot_joint"},
            {"neck_1_joint", "nose_joint"},
        };
        for (String[] l : limbs) {
            double[] a = j.get(l[0]), b = j.get(l[1]);
            g.draw(new java.awt.geom.Line2D.Double(a[0], a[1], b[0], b[1]));
        }
        // torso: shoulders to hips
        double[] ls = j.get("left_shoulder_1_joint"), rs = j.get("right_shoulder_1_joint");
        double[] lh = j.get("left_upLeg_joint"), rh = j.get("right_upLeg_joint");
        java.awt.geom.Path2D.Double torso = new java.awt.geom.Path2D.Double();
        torso.moveTo(rs[0], rs[1]); torso.lineTo(ls[0], ls[1]); torso.lineTo(lh[0], lh[1]); torso.lineTo(rh[0], rh[1]);
        torso.closePath();
        g.fill(torso);
        g.draw(torso);
        // head and feet
        g.fill(new java.awt.geom.Ellipse2D.Double(221 - 26, 120 - 30, 52, 60));
        g.setStroke(new BasicStroke(14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (String f : new String[]{"left_foot_joint", "right_foot_joint"}) {
            double[] p = j.get(f);
            double dx = f.startsWith("left") ? 16 : -16;
            g.draw(new java.awt.geom.Line2D.Double(p[0], p[1], p[0] + dx, p[1] + 8));
        }
        g.dispose();
    }

    static void write(BufferedImage img, File f) throws Exception {
        f.getParentFile().mkdirs();
        String ext = f.getName().endsWith(".jpg") ? "jpg" : "png";
        if (!ImageIO.write(img, ext, f)) throw new IllegalStateException("no writer for " + f);
    }

    public static void main(String[] args) throws Exception {
        File dir = new File("src/selftest/mocap");
        BufferedImage one = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        figure(one, new AffineTransform());
        write(one, new File(dir, "kisi_kol_yukarida.jpg"));

        StringBuilder js = new StringBuilder("{\n  \"_about\": \"joint positions of the drawn figure, from stubs/gen/MocapSamples.java (x/442, 1 - y/586)\"");
        for (Map.Entry<String, double[]> e : joints().entrySet()) {
            js.append(String.format(Locale.ROOT, ",\n  \"%s\": [%.4f, %.4f]", e.getKey(), e.getValue()[0] / W, 1 - e.getValue()[1] / H));
        }
        js.append("\n}\n");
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
