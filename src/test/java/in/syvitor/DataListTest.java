/*
 * Checks the JSON that DataList writes for one item.
 */
package in.syvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataListTest {

    @Test
    void jsonEscapesQuotesBackslashesAndLineBreaks() throws Exception {
        DataList item = new DataList();
        item.setData(3, "say \"hi\" \\o/", "line \"1\"\r\n\tc:\\dir", "d", "");
        // In the expected text the carriage return is dropped, \n and \t become escapes, and the
        // empty fifth argument adds no field.
        assertEquals("{\"id\":3,\"title\":\"say \\\"hi\\\" \\\\o/\",\"data\":\"line \\\"1\\\"\\n\\tc:\\\\dir\",\"lmd\":\"d\"}",
            item.getJSON());

        // An id given later is in the JSON too.
        item.setId(9);
        assertTrue(item.getJSON().startsWith("{\"id\":9,"), item.getJSON());
    }
}
