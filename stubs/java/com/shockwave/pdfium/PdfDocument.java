// Stand-in for PdfiumAndroid's PdfDocument: the loaded document's page count and metadata.
package com.shockwave.pdfium;

public class PdfDocument {

    public static class Meta {
        String title;

        public String getTitle() {
            return title;
        }
    }

    private final Meta meta = new Meta();
    private int pageCount;

    /**
     * Reads what PDFView needs from the raw file: the page count (the page tree's /Count, else the number of
     * /Type /Page objects) and the /Title of the document information. Not a PDF file: IllegalArgumentException.
     */
    public static PdfDocument parse(byte[] data) {
        String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IllegalArgumentException("File is not a PDF document");
        }
        PdfDocument document = new PdfDocument();
        int pages = 0;
        // Text scans miss dictionaries inside compressed object streams, so such a file can count
        // 0 pages here, whereas PDFium reads those streams.
        java.util.regex.Matcher count = java.util.regex.Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)"
                + "|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b").matcher(text);
        while (count.find()) {
            pages = Math.max(pages, Integer.parseInt(count.group(1) != null ? count.group(1) : count.group(2)));
        }
        if (pages == 0) {
            java.util.regex.Matcher page = java.util.regex.Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
            while (page.find()) pages++;
        }
        document.pageCount = pages;
        java.util.regex.Matcher title = java.util.regex.Pattern
                .compile("/Title\\s*(?:\\(((?:\\\\.|[^\\\\)])*)\\)|<([0-9A-Fa-f\\s]*)>)").matcher(text);
        // Takes the first /Title anywhere in the file, which may be an outline item's; PDFium
        // reads the one in the document information.
        if (title.find()) {
            document.meta.title = title.group(1) != null ? unescape(title.group(1)) : hexString(title.group(2));
        }
        return document;
    }

    public int getPageCount() {
        return pageCount;
    }

    public Meta getMeta() {
        return meta;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    // Octal escapes such as \101 keep only their digits here, with the backslash
                    // dropped; PDFium decodes them to one byte.
                    default: out.append(n);
                }
            } else {
                out.append(c);
            }
        }
        return decode(out.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    private static String hexString(String hex) {
        hex = hex.replaceAll("\\s", "");
        if (hex.length() % 2 == 1) hex += "0";
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return decode(bytes);
    }

    /** PDF text strings: UTF-16BE with a byte order mark, else PDFDocEncoding (taken as Latin-1). */
    private static String decode(byte[] bytes) {
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, java.nio.charset.StandardCharsets.UTF_16BE);
        }
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
