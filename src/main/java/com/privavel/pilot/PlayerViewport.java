package com.privavel.pilot;

import org.json.JSONObject;

/** The page's preview box, as fractions of the web view. */
final class PlayerViewport {
    private PlayerViewport() {}

    /** x, y, width and height, each held to 0..1; null when the request carries no box. */
    static double[] read(JSONObject request) {
        String[] names = {"x", "y", "width", "height"};
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            double value = request.optDouble(names[i]);
            if (Double.isNaN(value)) return null;
            box[i] = Math.max(0, Math.min(1, value));
        }
        return box;
    }

    /** left, top, width and height in pixels of a web view of the given size. */
    static int[] pixels(double[] box, int width, int height) {
        return new int[] {(int) Math.round(box[0] * width), (int) Math.round(box[1] * height),
                (int) Math.round(box[2] * width), (int) Math.round(box[3] * height)};
    }
}
