// Stand-in for andrognito's PatternLockView library, which no registry serves here: a pattern as
// the string of its dot ids, e.g. "0124".
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        if (pattern == null)
            return "";
        StringBuilder stringBuilder = new StringBuilder();
        for (PatternLockView.Dot dot : pattern)
            stringBuilder.append(dot.getRow() * patternLockView.getDotCount() + dot.getColumn());
        return stringBuilder.toString();
    }
}
