/*
 * Holds one type label and its data string as two public fields.
 */
package egnc.moh.base.web.bean;

public class CordovaTransferBean {
    public CordovaTransferBean(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String type;
    public String data;
}
