/*
 * Models a route plan: RouteInfoEntity keeps a cycle ID, a list of Routes and a list of Routes for
 * audit. Each Routes entry describes one route with its names, status, two customer counts, person
 * name and creation time. Routes implements Parcelable so entries can be passed between Android
 * components. Its write and read methods must agree on the field order, which puts the two int
 * counts between RouteName and Status rather than in declaration order.
 */
package net.fentalio.vsfa.v112v.routemanage.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class RouteInfoEntity {
    private String CycleID;
    /**
     * Both lists are null until assigned, and setRoutes keeps the given list reference rather than
     * copying it.
     */
    private List<Routes> Routes;
    private List<Routes> RoutesAuditList;

    public String getCycleID() {
        return CycleID;
    }

    public void setCycleID(String cycleID) {
        CycleID = cycleID;
    }

    public List<Routes> getRoutes() {
        return Routes;
    }

    public void setRoutes(List<Routes> routes) {
        Routes = routes;
    }

    public List<Routes> getRoutesAuditList() {
        return RoutesAuditList;
    }

    public static class Routes implements Parcelable {
        private String RouteID;
        private String RouteChangeID;
        private String RouteName;
        private String Status;
        /**
         * The counts are primitives, so they read 0 when never set, unlike the string fields,
         * which stay null.
         */
        private int Rs14CusCount;
        private int CusCount;
        private String CycleID;
        private String StatusName;
        /**
         * The creation time is held as plain text, and nothing here parses it as a date.
         */
        private String CreateDateTime;
        private String PersonName;

        /**
         * The static CREATOR lets Android rebuild Routes from a parcel through the protected
         * constructor and allocate Routes arrays.
         */
        public static final Creator<Routes> CREATOR = new Creator<Routes>() {
            @Override
            public Routes createFromParcel(Parcel in) {
                return new Routes(in);
            }

            @Override
            public Routes[] newArray(int size) {
                return new Routes[size];
            }
        };

        public String getCreateDateTime() {
            return CreateDateTime;
        }

        public void setCreateDateTime(String createDateTime) {
            CreateDateTime = createDateTime;
        }

        public int getCusCount() {
            return CusCount;
        }


        public String getCycleID() {
            return CycleID;
        }

        public void setCycleID(String cycleID) {
            CycleID = cycleID;
        }

        public String getPersonName() {
            return PersonName;
        }

        public void setPersonName(String personName) {
            PersonName = personName;
        }

        public String getRouteChangeID() {
            return RouteChangeID;
        }

        public void setRouteChangeID(String routeChangeID) {
            RouteChangeID = routeChangeID;
        }

        public String getRouteID() {
            return RouteID;
        }

        public void setRouteID(String routeID) {
            RouteID = routeID;
        }

        public String getRouteName() {
            return RouteName;
        }

        public void setRouteName(String routeName) {
            RouteName = routeName;
        }

        public int getRs14CusCount() {
            return Rs14CusCount;
        }

        public void setRs14CusCount(int rs14CusCount) {
            Rs14CusCount = rs14CusCount;
        }

        public String getStatus() {
            return Status;
        }

        public void setStatus(String status) {
            Status = status;
        }

        public String getStatusName() {
            return StatusName;
        }

        public void setStatusName(String statusName) {
            StatusName = statusName;
        }


        /**
         * The empty constructor leaves the strings null and the counts 0.
         */
        public Routes() {
        }

        /**
         * Mirrors writeToParcel step for step. Reading an int where a string was written, or the
         * reverse, would misalign every later field.
         */
        protected Routes(Parcel in) {
            RouteID = in.readString();
            RouteChangeID = in.readString();
            RouteName = in.readString();
            Rs14CusCount = in.readInt();
            CusCount = in.readInt();
            Status = in.readString();
            CycleID = in.readString();
            StatusName = in.readString();
            CreateDateTime = in.readString();
            PersonName = in.readString();
        }

        @Override
        public int describeContents() {
            // No file descriptors are inside.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(RouteID);
            dest.writeString(RouteChangeID);
            dest.writeString(RouteName);
            // The ints go in as fixed four-byte values, so both sides must use writeInt and
            // readInt for these two fields.
            dest.writeInt(Rs14CusCount);
            dest.writeInt(CusCount);
            dest.writeString(Status);
            dest.writeString(CycleID);
            dest.writeString(StatusName);
            dest.writeString(CreateDateTime);
            dest.writeString(PersonName);
        }
    }
}
