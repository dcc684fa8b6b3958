package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * How a text is held: UTF8 is plain Java text; WINDOWS is text in the Windows code page
 * (windows-1250), one char per byte, as devices and files get it.
 */
public enum TextEncoding {
    UTF8(null), WINDOWS(Charset.forName("windows-1250"));

    private final Charset charset;

    TextEncoding(Charset charset) {
        this.charset = charset;
    }

    String decode(String text) {
        return charset == null ? text : new String(text.getBytes(StandardCharsets.ISO_8859_1), charset);
    }

    String encode(String text) {
        return charset == null ? text : new String(text.getBytes(charset), StandardCharsets.ISO_8859_1);
    }
}
