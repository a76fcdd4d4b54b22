/*
 * Gson-decoded SKU query options whose getters read the nested Builder's product type and SKU
 * list.
 */
package com.ixlaza.iapnative.billing;

import java.util.ArrayList;
import java.util.List;

public class AN_SkuDetailsParams {

    private Builder m_Builder;

    /**
     * Returns the decoded list itself, so changes the caller makes also change this object.
     */
    public List<String> getSkusList() {
        return m_Builder.m_SkusList;
    }

    public String getType() {
        return m_Builder.m_Type;
    }


    public class Builder {
        public ArrayList<String> m_SkusList;
        public String m_Type;
    }
}
