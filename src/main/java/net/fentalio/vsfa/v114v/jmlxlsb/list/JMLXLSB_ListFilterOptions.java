/*
 * Holds a list filter as string values on a BaseEntity: StartDateTime and EndDateTime as
 * yyyy-MM-dd text, and StateKeysJson as a JSON array of status keys. The other members derive from
 * these: a signed day span between the dates, a setter that writes both dates from the
 * VSfaInnerClock time, and a one-line summary for display.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.list;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutStatus;

public class JMLXLSB_ListFilterOptions extends BaseEntity{

    /**
     * Returns start minus end in whole days, so a start three days before the end gives -3. Zone
     * and DST offsets are added to each instant so local dates compare evenly across offset
     * changes. Either date blank, or a ParseException, gives Integer.MIN_VALUE.
     */
    public int getDateRange(){
        String startDateTimeValue = getStartDateTime();
        String endDateTimeValue = getEndDateTime();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(startDateTimeValue)
                || TextUtils.isEmptyOrOnlyWhiteSpace(endDateTimeValue)){
            return Integer.MIN_VALUE;
        }
        try {
            Calendar startDateTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startDateTimeValue);
            Calendar endDateTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endDateTimeValue);
           return (int)((startDateTime.getTimeInMillis() + startDateTime.get(Calendar.ZONE_OFFSET) + startDateTime.get(Calendar.DST_OFFSET) - endDateTime.getTimeInMillis() - endDateTime.get(Calendar.ZONE_OFFSET) - endDateTime.get(Calendar.DST_OFFSET)) / (1000l * 60l * 60l * 24l));
        } catch (ParseException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Inverse of getDateRange: -3 sets the end to today and the start three days earlier,
     * formatting the end before add changes the Calendar.
     */
    public void setDateRange(final int dateRange) {
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        setEndDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
        now.add(Calendar.DAY_OF_YEAR, dateRange);
        setStartDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
    }

    /**
     * substring(5) drops the leading "yyyy-" and keeps "MM-dd". Equal dates appear once, otherwise
     * as "start~end". Status display names follow, comma-separated, and with nothing set the
     * result is empty.
     */
    public CharSequence getDisplayString(){
        StringBuilder strBuilder = new StringBuilder();
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(getStartDateTime())){
            if(getStartDateTime().equals(getEndDateTime())){
                strBuilder.append(getStartDateTime().substring(5));
            }else{
                strBuilder.append(getStartDateTime().substring(5));
                strBuilder.append("~");
                strBuilder.append(getEndDateTime().substring(5));
            }
        }
        for (String key : getStateKeys()) {
            if(strBuilder.length() == 0){
                strBuilder.append(MS214_SalePutStatus.getStatusDisplayName(key));
            }else{
                strBuilder.append(", ");
                strBuilder.append(MS214_SalePutStatus.getStatusDisplayName(key));
            }
        }
        return strBuilder;
    }

    public String getEndDateTime() {
        return getValueNoNull("EndDateTime");
    }
    public void setEndDateTime(final String value) {
        setValue("EndDateTime", value);
    }

    public String getStartDateTime() {
        return getValueNoNull("StartDateTime");
    }
    public void setStartDateTime(final String value) {
        setValue("StartDateTime", value);
    }

    @NonNull
    public List<String> getStateKeys(){
        // An empty or unparsable StateKeysJson gives a new empty list, as the fallback argument to
        // fromJson.
        return JsonUtils.fromJson(getValueNoNull("StateKeysJson"), new TypeToken<ArrayList<String>>(){}.getType(), new ArrayList<String>());
    }

    public void setStateKeys(@NonNull final List<String> value){
        setValue("StateKeysJson", JsonUtils.toJson(value));
    }
}
