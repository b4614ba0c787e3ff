/*
 * Turns the main screen layout into one object that holds typed references to its views. The
 * inflate methods build the view tree from the activity_main layout and hand it to bind. Bind
 * looks up each of the 23 required child views by resource id and calls the private constructor
 * only once every lookup has succeeded, so a binding either has all its fields set or is never
 * created. The root is kept as a NestedScrollView and returned by getRoot, while callers reach the
 * child views directly through the public final fields.
 */
package se.calbevan.buoy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import se.calbevan.buoy.R;

/**
 * Instances are immutable: every field is final and assigned once in the constructor, so a binding
 * keeps pointing at the views of the tree it was bound from.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Holds the top of the bound tree, cast to NestedScrollView in bind, and is the only view not
     * exposed as a public field.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Like every public view field below, this is non-null in practice because bind breaks out
     * before construction when any lookup returns null.
     */
    @NonNull
    public final MaterialButton btnBatteryOptimization;

    @NonNull
    public final MaterialButton btnCheckUpdate;

    @NonNull
    public final MaterialButton btnMpptLive;

    @NonNull
    public final MaterialButton btnSave;

    @NonNull
    public final MaterialButton btnScanMppt;

    @NonNull
    public final MaterialButton btnStartStop;

    @NonNull
    public final TextInputEditText etApiKey;

    @NonNull
    public final TextInputEditText etDeviceId;

    @NonNull
    public final TextInputEditText etMpptKey;

    @NonNull
    public final TextInputEditText etMpptName;

    @NonNull
    public final TextInputEditText etServerUrl;

    @NonNull
    public final RadioButton rbNetworkAuto;

    @NonNull
    public final RadioButton rbNetworkLte;

    @NonNull
    public final RadioButton rbNetworkWifi;

    @NonNull
    public final RadioGroup rgNetworkMode;

    @NonNull
    public final SwitchMaterial switchMppt;

    @NonNull
    public final TextInputLayout tilMpptKey;

    @NonNull
    public final TextInputLayout tilMpptName;

    @NonNull
    public final TextView tvMpptLiveData;

    @NonNull
    public final TextView tvMpptStatus;

    @NonNull
    public final TextView tvNetworkHint;

    @NonNull
    public final TextView tvServiceStatus;

    @NonNull
    public final TextView tvUpdateStatus;

    /**
     * Private, so bind is the only path to an instance, and the arguments it receives are the
     * views bind has already checked.
     */
    private ActivityMainBinding(@NonNull NestedScrollView rootView,
            @NonNull MaterialButton btnBatteryOptimization, @NonNull MaterialButton btnCheckUpdate,
            @NonNull MaterialButton btnMpptLive, @NonNull MaterialButton btnSave,
            @NonNull MaterialButton btnScanMppt, @NonNull MaterialButton btnStartStop,
            @NonNull TextInputEditText etApiKey, @NonNull TextInputEditText etDeviceId,
            @NonNull TextInputEditText etMpptKey, @NonNull TextInputEditText etMpptName,
            @NonNull TextInputEditText etServerUrl, @NonNull RadioButton rbNetworkAuto,
            @NonNull RadioButton rbNetworkLte, @NonNull RadioButton rbNetworkWifi,
            @NonNull RadioGroup rgNetworkMode, @NonNull SwitchMaterial switchMppt,
            @NonNull TextInputLayout tilMpptKey, @NonNull TextInputLayout tilMpptName,
            @NonNull TextView tvMpptLiveData, @NonNull TextView tvMpptStatus,
            @NonNull TextView tvNetworkHint, @NonNull TextView tvServiceStatus,
            @NonNull TextView tvUpdateStatus) {
        this.rootView = rootView;
        this.btnBatteryOptimization = btnBatteryOptimization;
        this.btnCheckUpdate = btnCheckUpdate;
        this.btnMpptLive = btnMpptLive;
        this.btnSave = btnSave;
        this.btnScanMppt = btnScanMppt;
        this.btnStartStop = btnStartStop;
        this.etApiKey = etApiKey;
        this.etDeviceId = etDeviceId;
        this.etMpptKey = etMpptKey;
        this.etMpptName = etMpptName;
        this.etServerUrl = etServerUrl;
        this.rbNetworkAuto = rbNetworkAuto;
        this.rbNetworkLte = rbNetworkLte;
        this.rbNetworkWifi = rbNetworkWifi;
        this.rgNetworkMode = rgNetworkMode;
        this.switchMppt = switchMppt;
        this.tilMpptKey = tilMpptKey;
        this.tilMpptName = tilMpptName;
        this.tvMpptLiveData = tvMpptLiveData;
        this.tvMpptStatus = tvMpptStatus;
        this.tvNetworkHint = tvNetworkHint;
        this.tvServiceStatus = tvServiceStatus;
        this.tvUpdateStatus = tvUpdateStatus;
    }

    /**
     * Satisfies ViewBinding with the narrower NestedScrollView type, so callers get the scroll
     * container without casting.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and false, so the returned root is detached and its layout parameters
     * are not generated for any container.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed for layout parameters, but attaching is done by hand below, because
        // inflate with attach set to true would return the parent instead of the layout's own
        // root, and bind needs that root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // The parent must be non-null when attachToParent is true, otherwise addView is called on
        // null and throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any view already inflated from this layout, not only ones produced by inflate,
     * because it searches the descendants of rootView by id.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so that, after a break, it still holds the id of the
        // lookup that failed, which the error message below needs.
        int id;
        // Each break skips the return and lands on the throw. Lookups run in this fixed order, so
        // only the first absent view is reported; for example, if both etApiKey and tvUpdateStatus
        // are missing, the message names etApiKey.
        missingId: {
            id = R.id.btnBatteryOptimization;
            // The result type is inferred from the variable, so a view that has this id but is not
            // a MaterialButton fails with a ClassCastException at this assignment rather than
            // taking the missing-id path.
            MaterialButton btnBatteryOptimization = ViewBindings.findChildViewById(rootView, id);
            if (btnBatteryOptimization == null) {
                break missingId;
            }

            id = R.id.btnCheckUpdate;
            MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnCheckUpdate == null) {
                break missingId;
            }

            id = R.id.btnMpptLive;
            MaterialButton btnMpptLive = ViewBindings.findChildViewById(rootView, id);
            if (btnMpptLive == null) {
                break missingId;
            }

            id = R.id.btnSave;
            MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.btnScanMppt;
            MaterialButton btnScanMppt = ViewBindings.findChildViewById(rootView, id);
            if (btnScanMppt == null) {
                break missingId;
            }

            id = R.id.btnStartStop;
            MaterialButton btnStartStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStartStop == null) {
                break missingId;
            }

            id = R.id.etApiKey;
            TextInputEditText etApiKey = ViewBindings.findChildViewById(rootView, id);
            if (etApiKey == null) {
                break missingId;
            }

            id = R.id.etDeviceId;
            TextInputEditText etDeviceId = ViewBindings.findChildViewById(rootView, id);
            if (etDeviceId == null) {
                break missingId;
            }

            id = R.id.etMpptKey;
            TextInputEditText etMpptKey = ViewBindings.findChildViewById(rootView, id);
            if (etMpptKey == null) {
                break missingId;
            }

            id = R.id.etMpptName;
            TextInputEditText etMpptName = ViewBindings.findChildViewById(rootView, id);
            if (etMpptName == null) {
                break missingId;
            }

            // Like the other fields, the server URL, API key and device id inputs are bound only
            // as views here; their text is read elsewhere.
            id = R.id.etServerUrl;
            TextInputEditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
            if (etServerUrl == null) {
                break missingId;
            }

            // Each radio button and the group holding them are looked up separately, so all four
            // ids must be present even though the buttons sit inside the group.
            id = R.id.rbNetworkAuto;
            RadioButton rbNetworkAuto = ViewBindings.findChildViewById(rootView, id);
            if (rbNetworkAuto == null) {
                break missingId;
            }

            id = R.id.rbNetworkLte;
            RadioButton rbNetworkLte = ViewBindings.findChildViewById(rootView, id);
            if (rbNetworkLte == null) {
                break missingId;
            }

            id = R.id.rbNetworkWifi;
            RadioButton rbNetworkWifi = ViewBindings.findChildViewById(rootView, id);
            if (rbNetworkWifi == null) {
                break missingId;
            }

            id = R.id.rgNetworkMode;
            RadioGroup rgNetworkMode = ViewBindings.findChildViewById(rootView, id);
            if (rgNetworkMode == null) {
                break missingId;
            }

            id = R.id.switchMppt;
            SwitchMaterial switchMppt = ViewBindings.findChildViewById(rootView, id);
            if (switchMppt == null) {
                break missingId;
            }

            // The TextInputLayout wrappers and their TextInputEditText children carry different
            // ids, so each pair needs two lookups and both must exist.
            id = R.id.tilMpptKey;
            TextInputLayout tilMpptKey = ViewBindings.findChildViewById(rootView, id);
            if (tilMpptKey == null) {
                break missingId;
            }

            id = R.id.tilMpptName;
            TextInputLayout tilMpptName = ViewBindings.findChildViewById(rootView, id);
            if (tilMpptName == null) {
                break missingId;
            }

            id = R.id.tvMpptLiveData;
            TextView tvMpptLiveData = ViewBindings.findChildViewById(rootView, id);
            if (tvMpptLiveData == null) {
                break missingId;
            }

            id = R.id.tvMpptStatus;
            TextView tvMpptStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvMpptStatus == null) {
                break missingId;
            }

            id = R.id.tvNetworkHint;
            TextView tvNetworkHint = ViewBindings.findChildViewById(rootView, id);
            if (tvNetworkHint == null) {
                break missingId;
            }

            id = R.id.tvServiceStatus;
            TextView tvServiceStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvServiceStatus == null) {
                break missingId;
            }

            // The last lookup; reaching the return below means all 23 views were found.
            id = R.id.tvUpdateStatus;
            TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvUpdateStatus == null) {
                break missingId;
            }

            // The root is cast only after every child lookup has succeeded, so a root that is not
            // a NestedScrollView fails here with a ClassCastException, not with the missing-id
            // exception.
            return new ActivityMainBinding((NestedScrollView) rootView, btnBatteryOptimization,
                    btnCheckUpdate, btnMpptLive, btnSave, btnScanMppt, btnStartStop, etApiKey,
                    etDeviceId, etMpptKey, etMpptName, etServerUrl, rbNetworkAuto, rbNetworkLte,
                    rbNetworkWifi, rgNetworkMode, switchMppt, tilMpptKey, tilMpptName,
                    tvMpptLiveData, tvMpptStatus, tvNetworkHint, tvServiceStatus, tvUpdateStatus);
        }
        // Converts the numeric id kept in id back into its resource name of the form
        // package:type/entry, so the message names the layout entry rather than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Failing loudly here means callers never receive a partly bound object whose fields could
        // hold null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
