/*
 * Runs street and address lookups through AddressIndex.search, passing the name and town as
 * windows-1252 bytes. The hits are fed into a ResultAdapter, and the test checks the items it
 * lists: names, town, house number and coordinates.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import java.nio.charset.Charset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {
    private static byte[] cp1252(String s) {
        // In windows-1252, Ä is one byte, which is the byte form the search is given here.
        return s.getBytes(Charset.forName("windows-1252"));
    }

    @Test
    public void streetAndAddressHitsListWithTownAndPosition() {
        ResultAdapter adapter = new ResultAdapter(RuntimeEnvironment.getApplication(), R.layout.resultItem);
        // The street lookup filters by town; the address lookup below passes an empty town.
        adapter.addItems(AddressIndex.search(AddressIndex.TYPE_STREET, cp1252("KAUPPAKATU"), 0, cp1252("ESPOO")));
        adapter.addItems(AddressIndex.search(AddressIndex.TYPE_ADDRESS, cp1252("HÄMEENKATU 10"), 0, cp1252("")));
        assertEquals(2, adapter.getCount());
        // The street hit was added first, yet the test expects it at position 1 and the address
        // hit at 0.
        ResultItem street = adapter.getItem(1);
        assertEquals("Kauppakatu", street.streetName);
        assertEquals("ESPOO", street.cityName);
        assertEquals(1040265, street.coordX);
        assertEquals(6706988, street.coordY);
        ResultItem address = adapter.getItem(0);
        assertEquals("Hämeenkatu", address.streetName);
        assertEquals(10, address.houseNumber);
        assertEquals("TAMPERE", address.cityName);
    }

    @Test
    public void searchWithoutMatchListsNothing() {
        ResultAdapter adapter = new ResultAdapter(RuntimeEnvironment.getApplication(), R.layout.resultItem);
        adapter.addItems(AddressIndex.search(AddressIndex.TYPE_STREET, cp1252("XYZZYKATU"), 0, cp1252("")));
        adapter.addItems(AddressIndex.search(AddressIndex.TYPE_ROAD, cp1252("XYZZYKATU"), 0, cp1252("")));
        // Neither the street type nor the road type lists anything for an unknown name.
        assertEquals(0, adapter.getCount());
    }
}
