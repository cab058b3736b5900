/*
 * Plain mutable holder for one form field. It keeps identity by ssid and uuid, a type code, a
 * title and a required flag, an answer with its date and checkup id, an order, allows_other, and
 * an optional dependency and option list. The type constants name the integer codes kept in type,
 * and code 5 has no constant here.
 */
package com.wellelor;

import java.util.List;

public class FormField {
    /**
     * setType does not check its argument against these constants, so any int can be stored.
     */
    public static final int typeSingleLineText           = 0;
    public static final int typeMultiLineText            = 1;
    public static final int typeMultipleChoiceDropdown   = 2;
    public static final int typeMultipleChoiceRadio      = 3;
    public static final int typeMultipleChoiceCheckbox   = 4;
    public static final int typeDoubleInput              = 6;
    public static final int typeSingleCheckbox           = 7;

    /**
     * Fields stay null, 0 or false until set. Unlike the questions built in QuestionSet.getForm, answer
     * is not preset to an empty string. dependency and field_options stay null when absent, so
     * callers must handle null.
     */
    private int     ssid;
    private String  uuid;
    private boolean is_required;
    private int     type;
    private String  title;
    private String  answer;
    private String  date;
    private int     checkup_id;
    /**
     * Order is a double, while QuestionSet.getForm parses orders with optInt.
     */
    private double  order;
    private boolean allows_other;
    private FormDependency          dependency;
    private List<FormOption>        field_options;

    public int     getSsid()        { return ssid;        }
    public String  getUuid()        { return uuid;        }
    public boolean getIs_required() { return is_required; }
    public int     getType()        { return type;        }
    public String  getTitle()       { return title;       }
    public String  getAnswer()      { return answer;      }
    public String  getDate()        { return date;        }
    public int     getCheckup_id()  { return checkup_id;  }
    public double  getOrder()       { return order;       }
    public boolean getAllows_other(){ return allows_other;}
    /**
     * Both getters return the stored references, so changes made through them affect this field.
     */
    public FormDependency getDependency(){ return dependency; }
    public List<FormOption> getField_options() {return field_options; }

    public void setUuid(String uuid)            { this.uuid = uuid;                 }
    public void setSsid(int ssid)               { this.ssid = ssid;                 }
    public void setIs_required(boolean is_required)             { this.is_required = is_required;   }
    public void setType(int type)               { this.type = type;                 }
    public void setTitle(String title)          { this.title = title;               }
    public void setAnswer(String answer)        { this.answer = answer;             }
    public void setDate(String date)            { this.date = date;                 }
    public void setCheckup_id(int checkup_id)   { this.checkup_id = checkup_id;     }
    /**
     * Takes a double, so int orders such as those parsed with optInt widen without loss.
     */
    public void setOrder(double order)          { this.order = order;               }
    public void setDependency(FormDependency dependency) { this.dependency = dependency; }
    public void setAllows_other(boolean allows_other)      { this.allows_other = allows_other; }
    public void setField_options(List<FormOption> field_options) {this.field_options = field_options;}
}
