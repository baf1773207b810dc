/*
 * Holds one group's feed amounts as strings for nine feeds, plus a cows value, six slots cows1 to
 * cows6, a ready flag and lastFeed. The two shorter constructors start every string empty, with
 * lastFeed at "0", and the eleven-argument constructor chains to the two-argument one before
 * overwriting the feeds. equals switches on the group number: below 10 it compares cows, and from
 * 10 up it compares cows1 to cows6 instead; hashCode mirrors that. serialize writes those identity
 * fields to a JSON string and leaves ready and lastFeed out.
 */
package fi.almedex.android.if2droid;

import org.json.JSONException;
import org.json.JSONObject;

public class Amount {

    /**
     * The threshold of 10 on this value decides which cows fields equals compares.
     */
    private int group;
    private String cows;
    /**
     * Not part of equals, hashCode or serialize; only the accessors and toString read it.
     */
    private boolean ready;
    /**
     * Kept as a string and starts as "0" rather than empty; like ready, it stays out of equals,
     * hashCode and serialize.
     */
    private String lastFeed;

    /**
     * cows1 to cows6 only count for equality when group is 10 or more. hashCode leaves them out,
     * which stays consistent because equal objects still get equal hashes.
     */
    private String cows1;
    private String cows2;
    private String cows3;
    private String cows4;
    private String cows5;
    private String cows6;

    /**
     * All nine feeds take part in equals, hashCode and serialize and are dereferenced there, so
     * they must also stay non-null when set through the setters.
     */
    private String amountFeed1;
    private String amountFeed2;
    private String amountFeed3;
    private String amountFeed4;
    private String amountFeed5;
    private String amountFeed6;
    private String amountFeed7;
    private String amountFeed8;
    private String amountFeed9;


    public String getCows2() {
        return cows2;
    }

    public void setCows2(String cows2) {
        this.cows2 = cows2;
    }

    /**
     * Every string starts empty rather than null, so equals and hashCode can call methods on them
     * straight away.
     */
    public Amount() {
        group = 0;
        cows = "";
        ready = false;
        lastFeed = "0";


        cows1 ="";
        cows2 ="";
        cows3 ="";
        cows4 ="";
        cows5 ="";
        cows6 ="";

        amountFeed1 = "";
        amountFeed2 = "";
        amountFeed3 = "";
        amountFeed4 = "";
        amountFeed5 = "";
        amountFeed6 = "";
        amountFeed7 = "";
        amountFeed8 = "";
        amountFeed9 = "";
    }

    /**
     * Same defaults as the no-argument constructor apart from group and cows. The eleven-argument
     * constructor relies on this one for cows1 to cows6, ready and lastFeed.
     */
    public Amount(int group, String cows) {
        this.group = group;
        this.cows = cows;
        ready = false;
        lastFeed = "0";

        cows1 ="";
        cows2 ="";
        cows3 ="";
        cows4 ="";
        cows5 ="";
        cows6 ="";

        amountFeed1 = "";
        amountFeed2 = "";
        amountFeed3 = "";
        amountFeed4 = "";
        amountFeed5 = "";
        amountFeed6 = "";
        amountFeed7 = "";
        amountFeed8 = "";
        amountFeed9 = "";
    }

    public String getLastFeed() {
        return lastFeed;
    }

    public void setLastFeed(String lastFeed) {
        this.lastFeed = lastFeed;
    }

    @Override
    public String toString() {
        // Unlike equals, this text includes ready and lastFeed, so two equal objects can print
        // differently.
        return "Amount{" +
                "ready=" + ready +
                " lastFeed=" + lastFeed +
                ", group=" + group +
                ", cows=" + cows +
                ", cows1="+cows1+
                ", cows2="+cows2+
                ", cows3="+cows3+
                ", cows4="+cows4+
                ", cows5="+cows5+
                ", cows6="+cows6+
                ", amountFeed1='" + amountFeed1 + '\'' +
                ", amountFeed2='" + amountFeed2 + '\'' +
                ", amountFeed3='" + amountFeed3 + '\'' +
                ", amountFeed4='" + amountFeed4 + '\'' +
                ", amountFeed5='" + amountFeed5 + '\'' +
                ", amountFeed6='" + amountFeed6 + '\'' +
                ", amountFeed7='" + amountFeed7 + '\'' +
                ", amountFeed8='" + amountFeed8 + '\'' +
                ", amountFeed9='" + amountFeed9 + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Amount)) return false;

        Amount amount = (Amount) o;

        // The branch depends only on this object's group. Example: two Amounts in group 3 with the
        // same cows but different cows1 are equal, while in group 12 the same pair is unequal and
        // cows is ignored.
        if (group < 10) {
            if (!cows.equals(amount.cows)) return false;
        } else {
            if (!cows1.equals(amount.cows1)) return false;
            if (!cows2.equals(amount.cows2)) return false;
            if (!cows3.equals(amount.cows3)) return false;
            if (!cows4.equals(amount.cows4)) return false;
            if (!cows5.equals(amount.cows5)) return false;
            if (!cows6.equals(amount.cows6)) return false;
        }

        // Checked after the cows branch, so objects in different groups still end up unequal here
        // even when the branch above matched.
        if (group != amount.group) return false;
        if (!amountFeed1.equals(amount.amountFeed1)) return false;
        if (!amountFeed2.equals(amount.amountFeed2)) return false;
        if (!amountFeed3.equals(amount.amountFeed3)) return false;
        if (!amountFeed4.equals(amount.amountFeed4)) return false;
        if (!amountFeed5.equals(amount.amountFeed5)) return false;
        if (!amountFeed6.equals(amount.amountFeed6)) return false;
        if (!amountFeed7.equals(amount.amountFeed7)) return false;
        if (!amountFeed8.equals(amount.amountFeed8)) return false;
        if (!amountFeed9.equals(amount.amountFeed9)) return false;

        return true;
    }

    /**
     * Mixes group, cows (below group 10, where equals compares it) and the nine feeds with the
     * usual 31 multiplier. ready and lastFeed stay out, matching equals.
     */
    @Override
    public int hashCode() {
        int result = group;
        result = 31 * result + (group < 10 ? cows.hashCode() : 0);
        result = 31 * result + amountFeed1.hashCode();
        result = 31 * result + amountFeed2.hashCode();
        result = 31 * result + amountFeed3.hashCode();
        result = 31 * result + amountFeed4.hashCode();
        result = 31 * result + amountFeed5.hashCode();
        result = 31 * result + amountFeed6.hashCode();
        result = 31 * result + amountFeed7.hashCode();
        result = 31 * result + amountFeed8.hashCode();
        result = 31 * result + amountFeed9.hashCode();
        return result;
    }

    public String getCows1() {
        return cows1;
    }

    public void setCows1(String cows1) {
        this.cows1 = cows1;
    }

    public String getCows3() {
        return cows3;
    }

    public void setCows3(String cows3) {
        this.cows3 = cows3;
    }

    public String getCows4() {
        return cows4;
    }

    public void setCows4(String cows4) {
        this.cows4 = cows4;
    }

    public String getCows5() {
        return cows5;
    }

    public void setCows5(String cows5) {
        this.cows5 = cows5;
    }

    public String getCows6() {
        return cows6;
    }

    public void setCows6(String cows6) {
        this.cows6 = cows6;
    }

    /**
     * The two-argument defaults, with the nine feeds set. Callers must pass non-null feeds because
     * equals and hashCode dereference them.
     */
    public Amount(int group, String cows, String feed1, String feed2, String feed3, String feed4, String feed5, String feed6, String feed7, String feed8, String feed9) {
        // Must stay first: it sets group, cows and the empty defaults, which the feed assignments
        // below then partly overwrite.
        this(group, cows);

        amountFeed1 = feed1;
        amountFeed2 = feed2;
        amountFeed3 = feed3;
        amountFeed4 = feed4;
        amountFeed5 = feed5;
        amountFeed6 = feed6;
        amountFeed7 = feed7;
        amountFeed8 = feed8;
        amountFeed9 = feed9;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getCows() {
        return cows;
    }

    public void setCows(String cows) {
        this.cows = cows;
    }

    public String getAmountFeed1() {
        return amountFeed1;
    }

    public void setAmountFeed1(String amountFeed1) {
        this.amountFeed1 = amountFeed1;
    }

    public String getAmountFeed2() {
        return amountFeed2;
    }

    public void setAmountFeed2(String amountFeed2) {
        this.amountFeed2 = amountFeed2;
    }

    public String getAmountFeed3() {
        return amountFeed3;
    }

    public void setAmountFeed3(String amountFeed3) {
        this.amountFeed3 = amountFeed3;
    }

    public String getAmountFeed4() {
        return amountFeed4;
    }

    public void setAmountFeed4(String amountFeed4) {
        this.amountFeed4 = amountFeed4;
    }

    public String getAmountFeed5() {
        return amountFeed5;
    }

    public void setAmountFeed5(String amountFeed5) {
        this.amountFeed5 = amountFeed5;
    }

    public String getAmountFeed6() {
        return amountFeed6;
    }

    public void setAmountFeed6(String amountFeed6) {
        this.amountFeed6 = amountFeed6;
    }

    public String getAmountFeed7() {
        return amountFeed7;
    }

    public void setAmountFeed7(String amountFeed7) {
        this.amountFeed7 = amountFeed7;
    }

    public String getAmountFeed8() {
        return amountFeed8;
    }

    public void setAmountFeed8(String amountFeed8) {
        this.amountFeed8 = amountFeed8;
    }

    public String getAmountFeed9() {
        return amountFeed9;
    }

    public void setAmountFeed9(String amountFeed9) {
        this.amountFeed9 = amountFeed9;
    }

    /**
     * Builds a fresh JSONObject from group, cows, cows1 to cows6 and the nine feeds; ready and
     * lastFeed are not written.
     */
    public String serialize() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("group", group);
            obj.put("cows", cows);

            obj.put("cows1", cows1);
            obj.put("cows2", cows2);
            obj.put("cows3", cows3);
            obj.put("cows4", cows4);
            obj.put("cows5", cows5);
            obj.put("cows6", cows6);

            obj.put("amountFeed1", amountFeed1);
            obj.put("amountFeed2", amountFeed2);
            obj.put("amountFeed3", amountFeed3);
            obj.put("amountFeed4", amountFeed4);
            obj.put("amountFeed5", amountFeed5);
            obj.put("amountFeed6", amountFeed6);
            obj.put("amountFeed7", amountFeed7);
            obj.put("amountFeed8", amountFeed8);
            obj.put("amountFeed9", amountFeed9);
        } catch (JSONException e) {
            // A JSONException is only printed, and the object built so far is still returned, so
            // the output can lack the later keys.
            e.printStackTrace();
        }
        return obj.toString();
    }


}
