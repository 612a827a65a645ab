/*
 * Plain bean for one row. id stays null until the row is inserted; then LangEntityDao writes the
 * new row id back into it.
 */
package cn.valbetor.tiny.database.table;

/**
 * One language string: the value of key in language lang (greenDAO entity, table LANG_ENTITY).
 */
public class LangEntity {

    /**
     * A null id means the row is not stored yet; insert leaves the column unbound, so SQLite
     * assigns one.
     */
    private Long id;
    private String lang;
    private String key;
    private String value;

    public LangEntity() {
    }

    public LangEntity(Long id, String lang, String key, String value) {
        this.id = id;
        this.lang = lang;
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLang() {
        return lang;
    }

    /**
     * The lang, key and value setters return this for chaining, as in new
     * LangEntity().setLang(l).setKey(k).setValue(v); setId does not.
     */
    public LangEntity setLang(String lang) {
        this.lang = lang;
        return this;
    }

    public String getKey() {
        return key;
    }

    public LangEntity setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public LangEntity setValue(String value) {
        this.value = value;
        return this;
    }
}
