/* Stand-in for androidx.navigation.ui (its support-library release is not served): the top-level destinations. */
package androidx.navigation.ui;

public final class AppBarConfiguration {
    private AppBarConfiguration() {
    }

    public static final class Builder {
        public Builder(int... topLevelDestinationIds) {
        }

        public AppBarConfiguration build() {
            return new AppBarConfiguration();
        }
    }
}
