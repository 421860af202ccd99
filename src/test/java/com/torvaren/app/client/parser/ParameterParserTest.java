/*
 * Checks ParameterParser on pipe-separated name=value input, including values in square brackets
 * read as lists.
 */
package com.torvaren.app.client.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.torvaren.app.client.parser.ParameterParser.ParsedParameters;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParameterParserTest {

    @Test
    public void readsValuesArraysAndBareNames() {
        // Spaces around the whole input and around list items are dropped, and an empty list item
        // is skipped. Only the first = splits a name from its value. A bare name gives a value
        // whose raw value is null.
        ParsedParameters p = ParameterParser.parse(" id=7|to=[A| B |]|flag|note=a=b|empty=|none=[] ");
        assertEquals("7", p.getString("id"));
        assertEquals(Arrays.asList("A", "B"), p.getArray("to"));
        assertNotNull(p.getValue("flag"));
        assertNull(p.getValue("flag").getRawValue());
        assertEquals("a=b", p.getString("note"));
        assertEquals("", p.getString("empty"));
        assertEquals(Collections.emptyList(), p.getArray("none"));
        assertNull(p.getValue("missing"));
    }

    @Test
    public void emptySourceGivesNoMap() {
        // An empty source gives a null map, but parse(null) still returns an object that answers
        // null for any name.
        assertNull(ParameterParser.parseToMap(""));
        assertNull(ParameterParser.parse(null).getValue("id"));
    }
}
