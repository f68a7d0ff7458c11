/*
 * Mutable record of a use type's label, its key and whether it is checked, with one getter and one
 * setter for each and no checks.
 */
package net.fentalio.vsfa.v003v.component;

public class UseTypeEntity {
    private String useType;
    private String useTypeKey;
    private boolean isChecked;

    public String getUseType() {
        return useType;
    }

    public void setUseType(String useType) {
        this.useType = useType;
    }

    public String getUseTypeKey() {
        return useTypeKey;
    }

    public void setUseTypeKey(String useTypeKey) {
        this.useTypeKey = useTypeKey;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
