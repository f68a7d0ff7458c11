/*
 * Plain row model for the meeting list. It copies display text from an MS444 entity and keeps the
 * entity itself for handing to the detail screen.
 */
package net.fentalio.vsfa.v127v.meeting;

public class MorningMeetingListHistoryVM {
    public String TID;
    public CharSequence Title;
    public CharSequence Date;
    public CharSequence Day;
    public CharSequence Duration;
    public String Url;
    public MS444_MorningMeetVideoEntity Entity;
    public CharSequence getDate(){
        return Date;
    }
    public CharSequence getTitle() {return Title;}
    public CharSequence getDay() {return Day;}
    /**
     * Returns the TID field; the list passes it as the detail screen's TID extra.
     */
    public String getID() {return TID;}
    public String getUrl() {return Url;}
    public CharSequence getDuration(){return Duration;}
    public MS444_MorningMeetVideoEntity getEntity() {return Entity;}
}
