package org.selveno.community.menumanager.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.selveno.community.menumanager.model.MenuException;

class MenuRulesTest {

    private static String level(int depth, String leaf) {
        return depth == 0 ? leaf : "[{\"kind\":\"section\",\"label\":\"L\",\"children\":" + level(depth - 1, leaf) + "}]";
    }

    @Test
    void treeDepth() throws Exception {
        // An empty children array on a third-level item is a leaf, not a fourth level.
        assertEquals(3, MenuTree.parse("{\"items\":" + level(3, "[]") + "}").count());
        MenuException deep = assertThrows(MenuException.class, () -> MenuTree.parse("{\"items\":" + level(4, "[]") + "}"));
        assertEquals("tooDeep", deep.code());
    }
}
