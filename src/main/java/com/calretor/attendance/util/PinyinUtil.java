/*
 * Converts a string, character by character, into pinyin entries. It uses one lazily created
 * shared instance whose output format is set once in the constructor and reused by every call.
 */
package com.calretor.attendance.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;

/**
 * Pinyin of Chinese characters (pinyin4j): lower case, without tones, ü written as v.
 */
public class PinyinUtil {
    /**
     * Created on the first getInstance call. getInstance is synchronized, so two threads cannot
     * create two instances.
     */
    private static PinyinUtil instance;
    private final HanyuPinyinOutputFormat format;

    private PinyinUtil() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized PinyinUtil getInstance() {
        if (instance == null) {
            instance = new PinyinUtil();
        }
        return instance;
    }

    /**
     * One entry per character of s. A Chinese character gives its first pinyin reading; any other
     * character gives itself.
     */
    public List<Entry> toPinyinEntries(String s) {
        List<Entry> entries = new ArrayList<Entry>();
        if (s == null) {
            return entries;
        }
        // Iteration is by char, so each UTF-16 unit becomes its own entry. For example, "张a" gives
        // zhang and a.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            Entry entry = new Entry();
            entry.source = String.valueOf(c);
            entry.pinyin = entry.source;
            try {
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                // A non-Chinese character yields null and keeps itself as its pinyin. A character
                // with several readings takes readings[0], and WITH_V writes 女 as nv.
                if (readings != null && readings.length > 0 && readings[0].length() > 0) {
                    entry.pinyin = readings[0];
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Pairs one character with its pinyin; callers read both public fields directly.
     */
    public static class Entry {
        /** The character converted. */
        public String source;
        /** Its pinyin, or the character itself when it has none. */
        public String pinyin;
    }
}
