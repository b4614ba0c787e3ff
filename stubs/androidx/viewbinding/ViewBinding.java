// Stand-in for androidx.viewbinding (no registry here serves it): only what ActivityMainBinding calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
