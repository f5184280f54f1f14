/*
 * Builds a full snapshot of the stored data when constructed: every event, instance,
 * participation, group participation and attendance row read from AttendanceDatabase, plus the
 * installed app's version code. The @Expose fields are the ones Gson includes when it is set to
 * honor that annotation, so the object can be written out as one document. The getters return the
 * stored lists themselves.
 */
package lorriza.apps.attendance.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.database.AttendanceDatabase;

public class AttendanceDataObject {

    private static final String TAG = AttendanceDataObject.class.getName();
    /**
     * Stays 0 if the Context has no PackageManager and becomes -1 if the package lookup fails;
     * otherwise it holds the installed versionCode.
     */
    @Expose private int application_version_code = 0;
    @Expose private List<Event> events = new ArrayList<>();
    @Expose private List<Instance> instances = new ArrayList<>();
    @Expose private List<Participation> participation = new ArrayList<>();
    @Expose private List<GroupParticipation> groupParticipation = new ArrayList<>();
    @Expose private List<Attendance> attendance = new ArrayList<>();

    /**
     * The five database reads run before the version lookup. The empty lists the fields start with
     * are replaced by whatever AttendanceDatabase returns.
     */
    public AttendanceDataObject(Context ctx) {

        events = AttendanceDatabase.getAllEvents();
        instances = AttendanceDatabase.getAllInstances();
        participation = AttendanceDatabase.getAllParticipations();
        attendance = AttendanceDatabase.getAllAttendance();
        groupParticipation = AttendanceDatabase.getAllGroupParticipations();

        if (ctx.getPackageManager() != null) {
            try {
                application_version_code = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Could not retrieve application version code");
                application_version_code = -1;
            }
        }
    }

    public int getApplicationCode() {
        return application_version_code;
    }

    public List<Attendance> getAttendance() {
        return attendance;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<GroupParticipation> getGroupParticipations() {
        return groupParticipation;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public List<Participation> getParticipations() {
        return participation;
    }
}
