/*
 * Reads and writes NDEF text on NFC tags. readTag looks only at the first record of a message and
 * falls back to an empty string on missing data or any exception. writeTag builds a single Text
 * record with createTextRecord. It writes that record to an NDEF tag, or formats a formattable tag
 * with it, and it closes whichever connection it opened.
 */
package sdk.webview.fmc.com.fmcsdk.util.nfc;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

import sdk.webview.fmc.com.fmcsdk.util.XLog;

/**
 * NFC 标签读写（NDEF 文本记录）
 */
public class ParsedNFCRecord {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset UTF_16 = Charset.forName("UTF-16");

    /**
     * 第一条记录的文本；文本记录按状态字节解码，URI 记录取 URI，其它按 UTF-8；不会返回 null
     */
    public static String readTag(NdefMessage message) {
        if (message == null) {
            return "";
        }
        NdefRecord[] records = message.getRecords();
        if (records == null || records.length == 0) {
            return "";
        }
        NdefRecord record = records[0];
        try {
            byte[] payload = record.getPayload();
            if (payload == null) {
                return "";
            }
            short tnf = record.getTnf();
            if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                if (payload.length == 0) {
                    return "";
                }
                // Bit 7 of the status byte selects the encoding (0 = UTF-8, 1 = UTF-16), and the
                // low 6 bits give the language code length. The text starts after that code.
                // Example: status 0x02 followed by "enHi" gives start 3, which decodes to "Hi".
                int status = payload[0] & 0xFF;
                Charset charset = (status & 0x80) == 0 ? UTF_8 : UTF_16;
                int langLength = status & 0x3F;
                int start = 1 + langLength;
                // A length byte claiming more language bytes than the payload holds yields ""
                // instead of an out-of-range read.
                if (start > payload.length) {
                    return "";
                }
                return new String(payload, start, payload.length - start, charset);
            }
            if ((tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI))
                    || tnf == NdefRecord.TNF_ABSOLUTE_URI) {
                // toUri expands the prefix code of well-known URI records and also handles
                // absolute-URI records. A null result falls through to plain UTF-8 decoding below.
                Uri uri = record.toUri();
                if (uri != null) {
                    return uri.toString();
                }
            }
            // Other record types, such as MIME or external records, return their raw payload
            // decoded as UTF-8.
            return new String(payload, UTF_8);
        } catch (Exception e) {
            XLog.i("NFC read failed: " + e);
            return "";
        }
    }

    /**
     * 写入一条 NDEF 文本记录；标签未格式化时先格式化。成功返回 true
     */
    public static boolean writeTag(Tag tag, String content) {
        if (tag == null || content == null) {
            return false;
        }
        NdefMessage message = new NdefMessage(new NdefRecord[]{createTextRecord(content)});
        Closeable connection = null;
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                connection = ndef;
                ndef.connect();
                // The limit covers the whole encoded message, including record headers, not just
                // the text. A read-only or too-small tag is left untouched and gives false.
                if (!ndef.isWritable() || ndef.getMaxSize() < message.toByteArray().length) {
                    return false;
                }
                ndef.writeNdefMessage(message);
                return true;
            }
            // This is reached only when the tag has no Ndef technology. format writes the message
            // as part of formatting, so no separate write follows.
            NdefFormatable formatable = NdefFormatable.get(tag);
            if (formatable != null) {
                connection = formatable;
                formatable.connect();
                formatable.format(message);
                return true;
            }
            return false;
        } catch (Exception e) {
            XLog.i("NFC write failed: " + e);
            return false;
        } finally {
            // Ndef and NdefFormatable are both Closeable, so one variable covers whichever was
            // opened. Close errors are swallowed so they cannot change the returned result.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static NdefRecord createTextRecord(String text) {
        // The language code comes from the device's default locale, for example "en" or "zh". It
        // is ASCII, so its byte count equals its character count.
        byte[] lang = Locale.getDefault().getLanguage().getBytes(Charset.forName("US-ASCII"));
        byte[] textBytes = text.getBytes(UTF_8);
        // For "en" and "Hi" the payload is 1 + 2 + 2 = 5 bytes. UTF-8 text can take more bytes
        // than characters, for example 3 per Chinese character.
        byte[] payload = new byte[1 + lang.length + textBytes.length];
        // 状态字节：UTF-8，低 6 位为语言码长度
        payload[0] = (byte) (lang.length & 0x3F);
        System.arraycopy(lang, 0, payload, 1, lang.length);
        System.arraycopy(textBytes, 0, payload, 1 + lang.length, textBytes.length);
        // An empty id array is passed, so the record carries no id.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }
}
