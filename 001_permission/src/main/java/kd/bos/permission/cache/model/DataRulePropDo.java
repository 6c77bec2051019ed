/*
 * Holds one flat row of data-rule property values as strings, with fields grouped under the
 * prefixes a to f. The full constructor takes every value in group order, and the bean accessors
 * read or replace single values. Equality and hashing use only five fields (dfbizappid,
 * dfentitynum, efpropkey, efpropentnum and ffid), so rows that differ only in other fields count
 * as duplicates in sets and as map keys.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Objects;

public class DataRulePropDo implements Serializable {

    private static final long serialVersionUID = -8046376960215439074L;

    /**
     * A
     */
    private String afid;
    /**
     * afid, afdatarulesid and afroleid are the first three constructor arguments and take no part
     * in equals or hashCode.
     */
    private String afdatarulesid;
    private String afroleid;

    /**
     * B
     */
    private String bfid;
    /**
     * None of the b or bL fields takes part in equals or hashCode.
     */
    private String bfnumber;
    private String bfstatus;
    private String bfenable;
    private String bfname;
    private String bLfid;
    private String bLflocaleid;
    private String bLfname;
    private String bLfpkid;

    /**
     * C
     */
    private String cfentryid;
    /**
     * None of the c fields takes part in equals or hashCode.
     */
    private String cfid;
    private String cfbizappid;
    private String cfentitynum;
    private String cfdataruleid;

    /**
     * D
     */
    private String dfid;
    /**
     * Of the d and dL fields, only dfbizappid and dfentitynum count for equality.
     */
    private String dfnumber;
    private String dfbizappid;
    private String dfentitynum;
    /**
     * Every field is a String, including flag-like values such as dfisdetail and dfenable, so all
     * comparisons are on text: "1" and "01" are different values.
     */
    private String dfisdetail;
    private String dfstatus;
    private String dfenable;
    private String dfname;
    private String dLfid;
    private String dLflocaleid;
    private String dLfname;
    private String dLfpkid;

    /**
     * E
     */
    private String efentryid;
    /**
     * efpropkey and efpropentnum count for equality; efentryid, efid and efdataruleid do not.
     */
    private String efid;
    private String efpropkey;
    private String efpropentnum;
    private String efdataruleid;

    /**
     * F
     */
    private String ffid;

    /**
     * Leaves every field null until it is set.
     */
    public DataRulePropDo() {
    }

    /**
     * Takes 35 values in a fixed group order: 3 a, 9 b (five b plus four bL), 5 c, 12 d (eight d
     * plus four dL), 5 e and 1 f. Each parameter goes to the field with the same letters minus the
     * underscores, for example b_l_fname to bLfname. Since all values are Strings, an argument
     * passed one slot off lands in the wrong field with no compile error.
     */
    public DataRulePropDo(String a_fid, String a_fdatarulesid, String a_froleid,
                          String b_fid, String b_fnumber, String b_fstatus, String b_fenable, String b_fname,
                          String b_l_fid, String b_l_flocaleid, String b_l_fname, String b_l_fpkid,
                          String c_fentryid, String c_fid, String c_fbizappid, String c_fentitynum, String c_fdataruleid,
                          String d_fid, String d_fnumber, String d_fbizappid, String d_fentitynum, String d_fisdetail, String d_fstatus, String d_fenable, String d_fname,
                          String d_l_fid, String d_l_flocaleid, String d_l_fname, String d_l_fpkid,
                          String e_fentryid, String e_fid, String e_fpropkey, String e_fpropentnum, String e_fdataruleid,
                          String f_fid) {
        this.afid = a_fid;
        this.afdatarulesid = a_fdatarulesid;
        this.afroleid = a_froleid;

        this.bfid = b_fid;
        this.bfnumber = b_fnumber;
        this.bfstatus = b_fstatus;
        this.bfenable = b_fenable;
        this.bfname = b_fname;
        this.bLfid = b_l_fid;
        this.bLflocaleid = b_l_flocaleid;
        this.bLfname = b_l_fname;
        this.bLfpkid = b_l_fpkid;

        this.cfentryid = c_fentryid;
        this.cfid = c_fid;
        this.cfbizappid = c_fbizappid;
        this.cfentitynum = c_fentitynum;
        this.cfdataruleid = c_fdataruleid;

        this.dfid = d_fid;
        this.dfnumber = d_fnumber;
        this.dfbizappid = d_fbizappid;
        this.dfentitynum = d_fentitynum;
        this.dfisdetail = d_fisdetail;
        this.dfstatus = d_fstatus;
        this.dfenable = d_fenable;
        this.dfname = d_fname;
        this.dLfid = d_l_fid;
        this.dLflocaleid = d_l_flocaleid;
        this.dLfname = d_l_fname;
        this.dLfpkid = d_l_fpkid;

        this.efentryid = e_fentryid;
        this.efid = e_fid;
        this.efpropkey = e_fpropkey;
        this.efpropentnum = e_fpropentnum;
        this.efdataruleid = e_fdataruleid;

        this.ffid = f_fid;
    }

    /**
     * Two rows are equal when dfbizappid, dfentitynum, efpropkey, efpropentnum and ffid all match,
     * with null matching null. For example, rows with the same five values but afroleid "1" and
     * "2" are equal, so adding both to a HashSet keeps only the first one added.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataRulePropDo that = (DataRulePropDo) o;
        return Objects.equals(this.dfbizappid, that.dfbizappid)
                && Objects.equals(this.dfentitynum, that.dfentitynum)
                && Objects.equals(this.efpropkey, that.efpropkey)
                && Objects.equals(this.efpropentnum, that.efpropentnum)
                && Objects.equals(this.ffid, that.ffid);
    }

    /**
     * Hashes exactly the five fields that equals compares. Adding a field to one method but not
     * the other would break HashSet and HashMap lookups.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.dfbizappid, this.dfentitynum, this.efpropkey, this.efpropentnum, this.ffid);
    }

    public String getAfid() {
        return this.afid;
    }

    public void setAfid(String afid) {
        this.afid = afid;
    }

    public String getAfdatarulesid() {
        return this.afdatarulesid;
    }

    public void setAfdatarulesid(String afdatarulesid) {
        this.afdatarulesid = afdatarulesid;
    }

    public String getAfroleid() {
        return this.afroleid;
    }

    public void setAfroleid(String afroleid) {
        this.afroleid = afroleid;
    }

    public String getBfid() {
        return this.bfid;
    }

    public void setBfid(String bfid) {
        this.bfid = bfid;
    }

    public String getBfnumber() {
        return this.bfnumber;
    }

    public void setBfnumber(String bfnumber) {
        this.bfnumber = bfnumber;
    }

    public String getBfstatus() {
        return this.bfstatus;
    }

    public void setBfstatus(String bfstatus) {
        this.bfstatus = bfstatus;
    }

    public String getBfenable() {
        return this.bfenable;
    }

    public void setBfenable(String bfenable) {
        this.bfenable = bfenable;
    }

    public String getBfname() {
        return this.bfname;
    }

    public void setBfname(String bfname) {
        this.bfname = bfname;
    }

    /**
     * Accessors for the bL and dL fields keep the field's leading lowercase letter, as in
     * getbLfid. JavaBeans introspection therefore derives the property name bLfid, which matches
     * the field.
     */
    public String getbLfid() {
        return this.bLfid;
    }

    public void setbLfid(String bLfid) {
        this.bLfid = bLfid;
    }

    public String getbLflocaleid() {
        return this.bLflocaleid;
    }

    public void setbLflocaleid(String bLflocaleid) {
        this.bLflocaleid = bLflocaleid;
    }

    public String getbLfname() {
        return this.bLfname;
    }

    public void setbLfname(String bLfname) {
        this.bLfname = bLfname;
    }

    public String getbLfpkid() {
        return this.bLfpkid;
    }

    public void setbLfpkid(String bLfpkid) {
        this.bLfpkid = bLfpkid;
    }

    public String getCfentryid() {
        return this.cfentryid;
    }

    public void setCfentryid(String cfentryid) {
        this.cfentryid = cfentryid;
    }

    public String getCfid() {
        return this.cfid;
    }

    public void setCfid(String cfid) {
        this.cfid = cfid;
    }

    public String getCfbizappid() {
        return this.cfbizappid;
    }

    public void setCfbizappid(String cfbizappid) {
        this.cfbizappid = cfbizappid;
    }

    public String getCfentitynum() {
        return this.cfentitynum;
    }

    public void setCfentitynum(String cfentitynum) {
        this.cfentitynum = cfentitynum;
    }

    public String getCfdataruleid() {
        return this.cfdataruleid;
    }

    public void setCfdataruleid(String cfdataruleid) {
        this.cfdataruleid = cfdataruleid;
    }

    public String getDfid() {
        return this.dfid;
    }

    public void setDfid(String dfid) {
        this.dfid = dfid;
    }

    public String getDfnumber() {
        return this.dfnumber;
    }

    public void setDfnumber(String dfnumber) {
        this.dfnumber = dfnumber;
    }

    public String getDfbizappid() {
        return this.dfbizappid;
    }

    /**
     * dfbizappid is one of the five equality fields. Setting it, or dfentitynum, efpropkey,
     * efpropentnum or ffid, while the object is in a HashSet or is a HashMap key changes its hash,
     * and the entry can then no longer be found.
     */
    public void setDfbizappid(String dfbizappid) {
        this.dfbizappid = dfbizappid;
    }

    public String getDfentitynum() {
        return this.dfentitynum;
    }

    public void setDfentitynum(String dfentitynum) {
        this.dfentitynum = dfentitynum;
    }

    public String getDfisdetail() {
        return this.dfisdetail;
    }

    public void setDfisdetail(String dfisdetail) {
        this.dfisdetail = dfisdetail;
    }

    public String getDfstatus() {
        return this.dfstatus;
    }

    public void setDfstatus(String dfstatus) {
        this.dfstatus = dfstatus;
    }

    public String getDfenable() {
        return this.dfenable;
    }

    public void setDfenable(String dfenable) {
        this.dfenable = dfenable;
    }

    public String getDfname() {
        return this.dfname;
    }

    public void setDfname(String dfname) {
        this.dfname = dfname;
    }

    public String getdLfid() {
        return this.dLfid;
    }

    public void setdLfid(String dLfid) {
        this.dLfid = dLfid;
    }

    public String getdLflocaleid() {
        return this.dLflocaleid;
    }

    public void setdLflocaleid(String dLflocaleid) {
        this.dLflocaleid = dLflocaleid;
    }

    public String getdLfname() {
        return this.dLfname;
    }

    public void setdLfname(String dLfname) {
        this.dLfname = dLfname;
    }

    public String getdLfpkid() {
        return this.dLfpkid;
    }

    public void setdLfpkid(String dLfpkid) {
        this.dLfpkid = dLfpkid;
    }

    public String getEfentryid() {
        return this.efentryid;
    }

    public void setEfentryid(String efentryid) {
        this.efentryid = efentryid;
    }

    public String getEfid() {
        return this.efid;
    }

    public void setEfid(String efid) {
        this.efid = efid;
    }

    public String getEfpropkey() {
        return this.efpropkey;
    }

    public void setEfpropkey(String efpropkey) {
        this.efpropkey = efpropkey;
    }

    public String getEfpropentnum() {
        return this.efpropentnum;
    }

    public void setEfpropentnum(String efpropentnum) {
        this.efpropentnum = efpropentnum;
    }

    public String getEfdataruleid() {
        return this.efdataruleid;
    }

    public void setEfdataruleid(String efdataruleid) {
        this.efdataruleid = efdataruleid;
    }

    public String getFfid() {
        return this.ffid;
    }

    public void setFfid(String ffid) {
        this.ffid = ffid;
    }
}
