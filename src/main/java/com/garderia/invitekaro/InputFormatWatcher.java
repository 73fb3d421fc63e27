/*
 * Keeps an Android text field in a grouped digit format and records whether its content is
 * complete in a caller-supplied map keyed by field name. After each edit, afterTextChanged checks
 * the text with isFormatted. If the text does not match, extractDigits collects the digits and
 * insertSeparators rebuilds the text in place. Two field names get their own length rules instead
 * of formatting, and a set listener is told whether every entry in the map is true.
 */
package com.garderia.invitekaro;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.Map;

public class InputFormatWatcher implements TextWatcher {

    private final int maxLength;
    private final int digitCount;
    private final int groupLength;
    private final int groupStep;
    private final char separator;

    private final Map<String, Boolean> validity;
    private final String fieldName;

    private FieldCallback listener;

    /**
     * groupLength counts one group's digits plus its separator, and groupStep, one less, is the
     * number of digits per group; for example groupLength 5, digitCount 16 and maxLength 19 give
     * "1234 5678 9012 3456".
     */
    public InputFormatWatcher(String fieldName, Map<String, Boolean> validity, int maxLength, int digitCount, int groupLength, char separator) {
        this.maxLength = maxLength;
        this.digitCount = digitCount;
        this.groupLength = groupLength;
        this.groupStep = groupLength - 1;
        this.separator = separator;
        this.fieldName = fieldName;
        this.validity = validity;
    }

    /**
     * Slots holding char 0 are skipped, and a separator follows each full group unless it is the
     * array's last slot, so four digits typed into a 16-slot array come out as "1234" followed by
     * a separator.
     */
    private String insertSeparators(char[] digits, int groupStep, char separator) {
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length; ++i) {
            if (digits[i] != 0) {
                formatted.append(digits[i]);
                if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % groupStep) == 0)) {
                    formatted.append(separator);
                }
            }
        }
        return formatted.toString();
    }

    /**
     * Copies at most digitCount digits and drops everything else; unfilled slots stay char 0,
     * which insertSeparators skips.
     */
    private char[] extractDigits(Editable string, int digitCount) {
        char[] digits = new char[digitCount];
        int j = 0;
        for (int i = 0; ((i < string.length()) && (j < digitCount)); ++i) {
            char current = string.charAt(i);
            if (Character.isDigit(current)) {
                digits[j++] = current;
            }
        }
        return digits;
    }

    /**
     * Text longer than expectedLength fails, and text that is empty passes, since the loop then
     * checks nothing.
     */
    private boolean isFormatted(Editable string, int expectedLength, int groupStep, char separator) {
        boolean formatted = (string.length() <= expectedLength);
        for (int i = 0; i < string.length(); ++i) {
            formatted &= (i > 0) && (((i + 1) % groupStep) == 0)
                    ? (separator == string.charAt(i))
                    : Character.isDigit(string.charAt(i));
        }
        return formatted;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if ("card[cvv]".equals(fieldName)) {
            if (s.length() > 3) {
                s.delete(3, s.length());
            }
            validity.put(fieldName, s.length() == 3);
        } else if ("card[name]".equals(fieldName)) {
            validity.put(fieldName, s.length() >= 3);
        } else {
            // Replacing the Editable calls afterTextChanged again, and that second pass finds the
            // text formatted, so the rewrite does not repeat.
            if (!isFormatted(s, maxLength, groupLength, separator)) {
                char[] digits = extractDigits(s, digitCount);
                s.replace(0, s.length(), insertSeparators(digits, groupStep, separator));
            }
            validity.put(fieldName, s.length() == maxLength);
        }
        // Entries written by other watchers sharing this map count too, and a single false entry
        // is enough to set GONE.
        if ((listener != null)) {
            for (Boolean valueFound : validity.values()) {
                if (!valueFound) {
                    listener.setVisibility(View.GONE);
                    return;
                }
            }
            listener.setVisibility(View.VISIBLE);
        }
    }

    public InputFormatWatcher setListener(FieldCallback listener) {
        this.listener = listener;
        return this;
    }
}
