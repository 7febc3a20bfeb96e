package org.rentevo.fit.intf;

import java.util.HashMap;
import java.util.Map;

/**
 * Named text values. A name missing here is looked up in the parent table, up the chain.
 */
public class ParameterTable {

    private final Map<String, String> paras = new HashMap<String, String>();

    private ParameterTable parent;

    public void setParent(ParameterTable parent) {
        this.parent = parent;
    }

    public void add(String name, String value) {
        paras.put(name, value);
    }

    /**
     * Returns this table's value, else the parent's up the chain, else def.
     */
    public String getPara(String name, String def) {
        String value = paras.get(name);
        if (value != null) {
            return value;
        }
        return parent == null ? def : parent.getPara(name, def);
    }
}
