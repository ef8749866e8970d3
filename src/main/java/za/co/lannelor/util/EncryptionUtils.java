/*
 * Decides whether a downloaded EPUB or PDF is encrypted by reading the file on the calling thread.
 * An EPUB is opened as a zip and checked for one named entry. A PDF is streamed byte by byte,
 * looking for the /Encrypt key anywhere in the file. Both paths close what they open through
 * try-with-resources, and read errors reach the caller as IOException.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.support.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import za.co.lannelor.domain.Product;

/**
 * Tells whether a downloaded document is encrypted.
 */
public abstract class EncryptionUtils {

    private static final String EPUB_ENCRYPTION_ENTRY = "META-INF/encryption.xml";

    private static final byte[] PDF_ENCRYPT_KEY = "/Encrypt".getBytes(StandardCharsets.US_ASCII);

    /**
     * An EPUB is encrypted when its archive holds META-INF/encryption.xml, a PDF when it has an
     * /Encrypt entry. Other document types are never treated as encrypted.
     *
     * @param context      the calling context
     * @param file         the downloaded document
     * @param documentType the product's document type
     * @return boolean true when the document is encrypted
     * @throws IOException the file could not be read
     */
    @WorkerThread
    public static boolean determineEncryption(Context context, File file, Product.DOCUMENT_TYPE documentType)
            throws IOException {
        switch (documentType) {
            case EPUB:
                // ZipFile throws ZipException, which is an IOException, when the file is not a
                // valid zip.
                try (ZipFile zipFile = new ZipFile(file)) {
                    return zipFile.getEntry(EPUB_ENCRYPTION_ENTRY) != null;
                }
            case PDF:
                return containsPdfEncryptKey(file);
            default:
                return false;
        }
    }

    private static boolean containsPdfEncryptKey(File file) throws IOException {
        // Buffering matters here because the loop reads one byte per call.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Compares the stream against the key one byte at a time; the key has no repeated
            // prefix, so a mismatch only needs to restart at its first byte.
            int matched = 0;
            int b;
            while ((b = in.read()) != -1) {
                // For the bytes //Encrypt, the first / sets matched to 1. The second / fails
                // against E but equals the key's first byte, so matched restarts at 1 and the
                // remaining bytes complete the key.
                if (b == PDF_ENCRYPT_KEY[matched]) {
                    matched++;
                    if (matched == PDF_ENCRYPT_KEY.length) {
                        return true;
                    }
                } else {
                    matched = b == PDF_ENCRYPT_KEY[0] ? 1 : 0;
                }
            }
            // Reaching the end of the stream without a full match means the key occurs nowhere in
            // the file.
            return false;
        }
    }
}
