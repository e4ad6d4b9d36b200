/*
 * Checks the static ParameterHelper loaders, which turn a raw configuration string into a checked
 * value. Each loader takes a parameter name and the raw text. Each test feeds good and bad inputs
 * and expects either the parsed value or an AppException.
 */
package com.tellelor.dictionary;

import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.util.AppException;
import com.tellelor.util.Global;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParameterHelperTest {
    /**
     * JUnit gives each test a fresh directory, so the directory tree that loadDirectory creates is
     * not left behind between runs.
     */
    @TempDir
    Path dir;

    @Test
    void mandatoryRejectsAbsentAndEmpty() throws Exception {
        assertEquals("v", ParameterHelper.loadMandatory("P", "v"));
        // The message must contain the parameter name, so the error shows which setting was wrong;
        // null is refused the same way as the empty string.
        AppException ex = assertThrows(AppException.class, () -> ParameterHelper.loadMandatory("P", ""));
        assertTrue(ex.getMessage().contains("P"));
        assertThrows(AppException.class, () -> ParameterHelper.loadMandatory("P", null));
    }

    @Test
    void numbersAreCheckedAndAbsentIsZero() throws Exception {
        assertEquals(-5, ParameterHelper.loadInteger("P", "-5"));
        // An empty number yields 0 instead of an error, while "-1" is refused by the unsigned
        // loader only; the signed loader accepts "-5".
        assertEquals(0, ParameterHelper.loadUnsignedInteger("P", ""));
        assertEquals(1.5, ParameterHelper.loadDouble("P", "1.5"));
        assertThrows(AppException.class, () -> ParameterHelper.loadUnsignedInteger("P", "-1"));
        assertThrows(AppException.class, () -> ParameterHelper.loadInteger("P", "abc"));
        // "1.5" is accepted by loadDouble above but refused by loadInteger, so the integer loaders
        // do not truncate fractions.
        assertThrows(AppException.class, () -> ParameterHelper.loadInteger("P", "1.5"));
    }

    @Test
    void booleansAreTrueOnlyForTrueOrOne() throws Exception {
        assertTrue(ParameterHelper.loadBoolean("P", "TRUE"));
        assertTrue(ParameterHelper.loadBoolean("P", "1"));
        // Only "TRUE" and "1" give true here; other text and null give false instead of throwing.
        assertFalse(ParameterHelper.loadBoolean("P", "yes"));
        assertFalse(ParameterHelper.loadBoolean("P", null));
    }

    @Test
    void datesFollowTheConfiguredFormat() throws Exception {
        assertNotNull(ParameterHelper.loadDate("P", "31/01/2024"));
        assertThrows(AppException.class, () -> ParameterHelper.loadDate("P", "2024-01-31"));
        // A day of 32 is refused, so an out-of-range day fails rather than rolling into the next
        // month, and an empty date is refused rather than treated as absent.
        assertThrows(AppException.class, () -> ParameterHelper.loadDate("P", "32/01/2024"));
        assertThrows(AppException.class, () -> ParameterHelper.loadDate("P", ""));
        // loadCustomDate checks the value against the given pattern and returns it as the same
        // string, not as a Date.
        assertEquals("202401", ParameterHelper.loadCustomDate("P", "yyyyMM", "202401"));
        // Pins the shared format that the date literals above are written in.
        assertEquals("dd/MM/yyyy", Global.DATE_FORMAT);
    }

    @Test
    void directoriesGetATrailingSeparatorAndAreCreated() throws Exception {
        String path = dir.resolve("a/b").toString();
        // With both flags true, the missing parent and child directories are created, and the
        // result is the path with File.separator appended.
        String result = ParameterHelper.loadDirectory("P", path, true, true);
        assertEquals(path + File.separator, result);
        assertTrue(new File(path).isDirectory());
        assertThrows(AppException.class, () -> ParameterHelper.loadDirectory("P", "", true, true));
    }
}
