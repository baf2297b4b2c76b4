package in.syvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataListTest {

    @Test
    void jsonEscapesQuotesBackslashesAndLineBreaks() throws Exception {
        DataList item = new DataList();
        item.setData(3, "say \"hi\" \\o/", "line \"1\"\r\n\tc:\\dir", "d", "");
        assertEquals("{\"id\":3,\"title\":\"say \\\"hi\\\" \\\\o/\",\"data\":\"line \\\"1\\\"\\n\\tc:\\\\dir\",\"lmd\":\"d\"}",
            item.getJSON());
    }
}
