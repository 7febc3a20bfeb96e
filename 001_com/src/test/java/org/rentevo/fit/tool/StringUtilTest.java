/*
 * Checks how ParameterTable finds a name through its parents, and how StringUtil.expend fills
 * placeholders from such a chain or fails.
 */
package org.rentevo.fit.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.ParamIncertitudeException;
import org.rentevo.fit.intf.ParameterTable;

class StringUtilTest {

    @Test
    void tableLooksUpItsParents() {
        ParameterTable root = new ParameterTable();
        root.add("a", "root");
        root.add("b", "root");
        ParameterTable mid = new ParameterTable();
        mid.setParent(root);
        mid.add("b", "mid");
        ParameterTable table = new ParameterTable();
        table.setParent(mid);
        // a is only in root. b is in mid and root, and the nearer mid wins. c is nowhere, so the
        // default comes back.
        assertEquals("root", table.getPara("a", "def"));
        assertEquals("mid", table.getPara("b", "def"));
        assertEquals("def", table.getPara("c", "def"));
    }

    @Test
    void expendFillsNamesFromParentsOrFails() throws Exception {
        ParameterTable parent = new ParameterTable();
        parent.add("user", "alice");
        ParameterTable table = new ParameterTable();
        table.setParent(parent);
        table.add("id", "7");
        // user comes from the parent and id from the table itself.
        assertEquals("t_alice_7.", StringUtil.expend("t_${user}_${id}.", table));
        assertThrows(ParamIncertitudeException.class, () -> StringUtil.expend("t_${nobody}", table));
        // A name in no table gives ParamIncertitudeException; a missing closing brace gives
        // DataInvalidException instead.
        assertThrows(DataInvalidException.class, () -> StringUtil.expend("t_${user", table));
    }
}
