/*
 * Runs the shared component test API against a default PacemakerComponent and supplies a modifier
 * that inverts the enabled flag of a PacemakerSettings.
 */
package com.dorvavia.application;

public class PacemakerComponentTest extends ApplicationComponentTestApi {
    @Override
    protected void setUp() throws Exception {
        super.setApplicationComponent(new PacemakerComponent());
        setModifier(new PropertiesModifier() {
            @Override
            public void modify(Object properties) {
                PacemakerSettings settings =
                        (PacemakerSettings) properties;
                // Inverting the flag ensures the modified settings always differ from the
                // original, whatever its starting value.
                settings.setEnabled(! settings.isEnabled());
            }
        });
    }

    /**
     * Overridden as a no-op so the inherited configuration-parameter checks do not run for this
     * component.
     */
    @Override
    public void testConfigParameters() throws Exception {
        // Override testConfigParameters because PacemakerComponent does not have
        // configurable parameters.
    }
}
