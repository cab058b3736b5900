/*
 * Holds one question's display condition: the section and field it refers to, by id and uuid, a
 * comparison value, and a rule code matching one of the constants. Form.getForm fills all six
 * fields from a field's dependency object.
 */
package com.wellelor;

/**
 * Filled by QuestionSet.getForm from a question's dependency object. Ids default to 0 and uuids to ""
 * when absent.
 */
public class FormDependency {
    /**
     * Rule codes as kept in rule, with no constant here for 4 or 5. rule is parsed with optInt, so
     * a missing rule reads as 0, which is rule_equal_to.
     */
    public static final int rule_equal_to     = 0;
    public static final int rule_not_equal_to = 1;
    public static final int rule_contains     = 2;
    public static final int rule_not_contains = 3;
    public static final int rule_not_empty    = 6;

    private int    section_id;
    private String section_uuid;
    private int    field_id;
    private String field_uuid;
    private String value;
    private int    rule;

    public int    getSection_id()   { return section_id;   }
    public String getSection_uuid() { return section_uuid; }
    public int    getField_id()     { return field_id;     }
    public String getField_uuid()   { return field_uuid;   }
    public String getValue()        { return value;        }
    public int    getRule()         { return rule;         }

    public void setSection_id(int section_id)           { this.section_id = section_id;     }
    public void setSection_uuid(String section_uuid)    { this.section_uuid = section_uuid; }
    public void setField_id(int field_id)               { this.field_id = field_id;         }
    public void setField_uuid(String field_uuid)        { this.field_uuid = field_uuid;     }
    public void setValue(String value)                  { this.value = value;               }
    public void setRule(int rule)                       { this.rule = rule;                 }
}
