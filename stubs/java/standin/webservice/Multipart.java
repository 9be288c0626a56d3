// Stand-in for the app's web service, for running the app on this machine: a small parser of
// multipart/form-data bodies (the profile image, the video CSV and frame, the part upload form).
package standin.webservice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    /** One form field: its name, the file name and type when it is a file, and its bytes. */
    record Part(String name, String fileName, String contentType, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i);\\s*boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    private Multipart() {
    }

    /**
     * The fields of a multipart/form-data body, by name (case-insensitive, as S3 reads form
     * fields). The boundary comes from the Content-Type header; a body that does not follow it is
     * refused with IllegalArgumentException.
     */
    static Map<String, Part> parse(String contentType, byte[] body) {
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/") || !boundary.find()) {
            throw new IllegalArgumentException("Expected a multipart body with a boundary");
        }
        byte[] first = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        int at = indexOf(body, first, 0);
        if (at < 0) {
            throw new IllegalArgumentException("Boundary not found in the body");
        }
        at += first.length;
        // After each boundary: "--" ends the body, else CRLF, the part's headers, a blank line.
        while (at + 1 < body.length && !(body[at] == '-' && body[at + 1] == '-')) {
            int headersStart = at + 2;
            int dataStart = indexOf(body, headerEnd, headersStart);
            int dataEnd = dataStart < 0 ? -1 : indexOf(body, next, dataStart + headerEnd.length);
            if (dataEnd < 0) {
                throw new IllegalArgumentException("Truncated multipart body");
            }
            String name = null;
            String fileName = null;
            String type = null;
            String headers = new String(body, headersStart, dataStart - headersStart, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = NAME.matcher(line);
                    Matcher f = FILE_NAME.matcher(line);
                    name = n.find() ? n.group(1) : null;
                    fileName = f.find() ? f.group(1) : null;
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                }
            }
            if (name != null) {
                byte[] data = Arrays.copyOfRange(body, dataStart + headerEnd.length, dataEnd);
                parts.put(name, new Part(name, fileName, type, data));
            }
            at = dataEnd + next.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
