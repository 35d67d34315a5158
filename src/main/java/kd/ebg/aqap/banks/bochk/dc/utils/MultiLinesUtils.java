/*
 * Splits free text into the bank's message lines. computeLength counts a character outside
 * Latin-1 as two, as the bank does; build cuts lines of at most 35 of that length and buildFPS
 * lines of at most 28 (the FPS detail lines), keeping no more than maxLines lines. A null or empty
 * text gives no lines.
 */
package kd.ebg.aqap.banks.bochk.dc.utils;

import java.util.ArrayList;
import java.util.List;

public class MultiLinesUtils {
    private static final int LINE_WIDTH = 35;
    private static final int FPS_LINE_WIDTH = 28;

    public static List<String> build(String text, int maxLines) {
        return split(text, LINE_WIDTH, maxLines);
    }

    public static List<String> buildFPS(String text, int maxLines) {
        return split(text, FPS_LINE_WIDTH, maxLines);
    }

    public static int computeLength(String text) {
        int length = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                length += width(text.charAt(i));
            }
        }
        return length;
    }

    private static int width(char c) {
        return c > 0xFF ? 2 : 1;
    }

    private static List<String> split(String text, int lineWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        int used = 0;
        for (int i = 0; i < text.length() && lines.size() < maxLines; i++) {
            char c = text.charAt(i);
            if (used + width(c) > lineWidth) {
                lines.add(line.toString());
                line.setLength(0);
                used = 0;
            }
            line.append(c);
            used += width(c);
        }
        if (line.length() > 0 && lines.size() < maxLines) {
            lines.add(line.toString());
        }
        return lines;
    }
}
