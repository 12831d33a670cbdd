/*
 * Checks how AbstractControl keeps its status bits and notifies listeners, using a bare subclass
 * that setUp builds fresh for each test. Tests set the state through setStatus or the bit setters,
 * then read it back through getStatusCode, isConnected, isServing and getStatusString.
 * MyStatusChangeListener counts callbacks and keeps the last code it got, so tests can check that
 * only real changes notify. One test adds a listener that changes the status from inside its own
 * callback, which shows fireStatusChange recording the notified code before it calls any listener.
 */
package com.dorvavia.management;

import com.dorvavia.test.common.TestBase;

/**
 * Tests AbstractControl through a minimal concrete subclass.
 */
public class AbstraktControlTest extends TestBase
{
    /**
     * Typed as AbstractControl, yet the tests can call its protected setters because this class is
     * in the same package.
     */
    AbstractControl _control;
    
    @Override
    public void setUp() throws Exception
    {
        // Each test gets a fresh control with status 0 and no listeners.
        _control = new AbstractControlTester(0);
    }        
    
    /**
     * isConnected and isServing each test one bit of getStatusCode, so a single setStatus with
     * both flags turns both of them true at once.
     */
    public void testGetStatusCode() throws Exception
    {
        assertEquals("Unexpeced status.", 0, _control.getStatusCode());
        assertFalse("Should be not connected.", _control.isConnected());
        assertFalse("Should be not serving.", _control.isServing());
        
        // setStatus is protected and returns true here, since the new value differs from the 0
        // given in setUp.
        _control.setStatus(ServiceStatus.STATUS_CONNECTED | ServiceStatus.STATUS_SERVING);

        assertEquals("Unexpeced status.", ServiceStatus.STATUS_CONNECTED | ServiceStatus.STATUS_SERVING,
                _control.getStatusCode());
        assertTrue("Should be connected.", _control.isConnected());
        assertTrue("Should be serving.", _control.isServing());
    }    

    /**
     * getStatusString passes the code to ServiceStatusUtil.toString, so the expected strings are
     * that method's output for each of the four flag combinations.
     */
    public void testGetStatusString() throws Exception
    {
        // The status is already 0 after setUp, so this returns false and fires nothing, but the
        // sequence still starts from a known value.
        _control.setStatus(0);
        assertEquals("Unexpeced status string.", "DISCONNECTED and NOT SERVING", _control.getStatusString());
        _control.setStatus(ServiceStatus.STATUS_CONNECTED);
        assertEquals("Unexpeced status string.", "CONNECTED and NOT SERVING", _control.getStatusString());
        _control.setStatus(ServiceStatus.STATUS_SERVING);
        assertEquals("Unexpeced status string.", "DISCONNECTED and SERVING", _control.getStatusString());
        _control.setStatus(ServiceStatus.STATUS_CONNECTED | ServiceStatus.STATUS_SERVING);
        assertEquals("Unexpeced status string.", "CONNECTED and SERVING", _control.getStatusString());
        // These two patterns set many bits besides the two flags (1 and 256), to check that the readable
        // string depends only on the connected and serving flags.
        _control.setStatus(0xAAAAABAB);
        assertEquals("Unexpeced status string.", "CONNECTED and SERVING", _control.getStatusString());
        _control.setStatus(0xAAAAAAAA);
        assertEquals("Unexpeced status string.", "DISCONNECTED and NOT SERVING", _control.getStatusString());

    }    

    /**
     * Checks that the registry acts as a set and that notifying depends on the last code sent, not
     * on how many times a setter is called.
     */
    public void testStatusChangeListeners() throws Exception
    {
        MyStatusChangeListener listener1 = new MyStatusChangeListener();
        MyStatusChangeListener listener2 = new MyStatusChangeListener();
        
        assertEquals("Unexpected number of listeners.", 0,
                _control.getNumberOfStatusChangeListeners());
        
        _control.addStatusChangeListener(listener1);

        assertEquals("Unexpected number of listeners.", 1,
                _control.getNumberOfStatusChangeListeners());
        
        // removeStatusChangeListener returns true here because listener1 is in the set.
        _control.removeStatusChangeListener(listener1);

        assertEquals("Unexpected number of listeners.", 0,
                _control.getNumberOfStatusChangeListeners());
        
        _control.addStatusChangeListener(listener1);
        _control.addStatusChangeListener(listener2);
        assertEquals("Unexpected number of listeners.", 2,
                _control.getNumberOfStatusChangeListeners());

        _control.removeStatusChangeListener(listener1);
        // A second removal of the same listener returns false and leaves the count unchanged.
        _control.removeStatusChangeListener(listener1);
        assertEquals("Unexpected number of listeners.", 1,
                _control.getNumberOfStatusChangeListeners());
        
        // listener1 was removed above, so adding it again grows the set back to two.
        _control.addStatusChangeListener(listener1);
        assertEquals("Unexpected number of listeners.", 2,
                _control.getNumberOfStatusChangeListeners());
        
        
        // The status is already 0, so this is not a change and no listener is called.
        _control.setStatus(0);

        assertEquals("Did not expected callbacks.", 0, listener1._changeCount);
        assertEquals("Did not expected callbacks.", 0, listener2._changeCount);
        
        // 10 differs from 0, so setStatus stores it and fireStatusChange sends 10 once to each of
        // the two listeners.
        _control.setStatus(10);
        
        assertEquals("Expected one callback.", 1, listener1._changeCount);
        assertEquals("Expected last set status.", 10, listener1._status);
        assertEquals("Expected one callback.", 1, listener2._changeCount);
        assertEquals("Expected last set status.", 10, listener1._status);

        // Clears the counters, so the block below counts only its own callbacks.
        listener1.reset();
        listener2.reset();
        
        // 10 equals the current status, so only 10 to 3 and 3 to 0 notify, which gives exactly two
        // callbacks.
        _control.setStatus(10);
        _control.setStatus(3);
        _control.setStatus(0);
        
        assertEquals("Expected two callbacks.", 2, listener1._changeCount);
        assertEquals("Expected last set status.", 0, listener1._status);
        assertEquals("Expected two callbacks.", 2, listener2._changeCount);
        assertEquals("Expected last set status.", 0, listener1._status);
    }
    
    /**
     * A listener that changes the status from its callback: a later change back to the first
     * status is still sent.
     */
    public void testStatusChangedFromACallbackIsTheOneChangedFrom() throws Exception
    {
        // The changer only reacts to 10, so the nested callback it causes, which carries 3, does
        // nothing and the nesting stops after one level.
        MyStatusChangeListener listener = new MyStatusChangeListener();
        StatusChangeListener changer = new StatusChangeListener() {
            public void statusChange(int statusCode)
            {
                if (statusCode == 10) {
                    _control.setStatus(3);
                }
            }
        };
        _control.addStatusChangeListener(changer);
        _control.addStatusChangeListener(listener);

        // HashSet order is not fixed, so both orders end with 3. If the changer runs first, its
        // setStatus(3) re-enters fireStatusChange on the same thread, records 3 and sends it, and
        // the outer loop stops because its code 10 no longer equals the recorded one. If the
        // listener runs first, it gets 10 and then 3.
        _control.setStatus(10);
        assertEquals("Expected last set status.", 3, listener._status);

        _control.removeStatusChangeListener(changer);
        listener.reset();
        // The nested call recorded 3 as the last code sent, so going back to 10 counts as a change
        // and is sent exactly once.
        _control.setStatus(10);
        assertEquals("Expected one callback.", 1, listener._changeCount);
        assertEquals("Expected last set status.", 10, listener._status);
    }

    /**
     * Each setter is tried from 0, from -1 and from the two alternating patterns, so the checks
     * cover a bit that is already on, a bit that is off, and whether the other bits are kept.
     */
    public void testSetStatusCode() throws Exception
    {
        _control.setStatus(0);
        // From 0 the serving bit is clear, so setServing ORs it in under the mutex and returns
        // true.
        _control.setServing();
        assertEquals("Unexpeced status.", ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        // -1 has every bit set, so setServing finds the bit already on and changes nothing.
        _control.setStatus(-1);
        _control.setServing();
        assertEquals("Unexpeced status.", -1, _control.getStatusCode());

        // The two alternating patterns together set every bit position exactly once. The expected
        // values use the same OR or AND-NOT as the setter, so all other bits must come through
        // untouched.
        _control.setStatus(0xAAAAAAAA);
        _control.setServing();
        assertEquals("Unexpeced status.", 0xAAAAAAAA | ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        _control.setStatus(0x55555555);
        _control.setServing();
        assertEquals("Unexpeced status.", 0x55555555 | ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        _control.setStatus(0);
        // The bit is already clear, so setNotServing returns false and the status stays 0.
        _control.setNotServing();
        assertEquals("Unexpeced status.", 0, _control.getStatusCode());

        _control.setStatus(-1);
        _control.setNotServing();
        // 0xFFFFFFFF is -1 as an int, so this expects -1 with only the serving bit cleared.
        assertEquals("Unexpeced status.", 0xFFFFFFFF & ~ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        _control.setStatus(0xAAAAAAAA);
        _control.setNotServing();
        assertEquals("Unexpeced status.", 0xAAAAAAAA & ~ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        _control.setStatus(0x55555555);
        _control.setNotServing();
        assertEquals("Unexpeced status.", 0x55555555 & ~ServiceStatus.STATUS_SERVING, _control.getStatusCode());
        
        _control.setStatus(0);
        _control.setConnected();
        assertEquals("Unexpeced status.", ServiceStatus.STATUS_CONNECTED, _control.getStatusCode());

        _control.setStatus(-1);
        _control.setConnected();
        assertEquals("Unexpeced status.", -1, _control.getStatusCode());

        _control.setStatus(0xAAAAAAAA);
        _control.setConnected();
        assertEquals("Unexpeced status.", 0xAAAAAAAA | ServiceStatus.STATUS_CONNECTED, _control.getStatusCode());

        _control.setStatus(0x55555555);
        _control.setConnected();
        assertEquals("Unexpeced status.", 0x55555555 | ServiceStatus.STATUS_CONNECTED, _control.getStatusCode());

        _control.setStatus(0);
        _control.setDisconnected();
        assertEquals("Unexpeced status.", 0, _control.getStatusCode());

        _control.setStatus(-1);
        _control.setDisconnected();
        assertEquals("Unexpeced status.", 0xFFFFFFFF & ~ServiceStatus.STATUS_CONNECTED, _control.getStatusCode());

        _control.setStatus(0xAAAAAAAA);
        _control.setDisconnected();
        assertEquals("Unexpeced status.", 0xAAAAAAAA & ~ServiceStatus.STATUS_CONNECTED, _control.getStatusCode());

        _control.setStatus(0x55555555);
        _control.setDisconnected();
        assertEquals("Unexpeced status.", 0x55555555 & ~ServiceStatus.STATUS_CONNECTED, _control.getStatusCode());

        _control.setStatus(0);
        // From 0 neither bit is set, so the combined mask check fails and both bits are set in one
        // update with one notification.
        _control.setConnectedAndServing();
        assertEquals("Unexpeced status.", ServiceStatus.STATUS_CONNECTED | ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        _control.setStatus(-1);
        _control.setConnectedAndServing();
        assertEquals("Unexpeced status.", -1, _control.getStatusCode());

        _control.setStatus(0xAAAAAAAA);
        _control.setConnectedAndServing();
        assertEquals("Unexpeced status.", 0xAAAAAAAA | ServiceStatus.STATUS_CONNECTED | ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        _control.setStatus(0x55555555);
        _control.setConnectedAndServing();
        assertEquals("Unexpeced status.", 0x55555555 | ServiceStatus.STATUS_CONNECTED | ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        _control.setStatus(0);
        // From 0 neither bit is set, so the either-bit check is false and nothing changes.
        _control.setDisconnectedAndNotServing();
        assertEquals("Unexpeced status.", 0, _control.getStatusCode());

        _control.setStatus(-1);
        _control.setDisconnectedAndNotServing();
        assertEquals("Unexpeced status.", 0xFFFFFFFF & ~ServiceStatus.STATUS_CONNECTED & ~ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        _control.setStatus(0xAAAAAAAA);
        _control.setDisconnectedAndNotServing();
        assertEquals("Unexpeced status.", 0xAAAAAAAA & ~ServiceStatus.STATUS_CONNECTED & ~ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        _control.setStatus(0x55555555);
        _control.setDisconnectedAndNotServing();
        assertEquals("Unexpeced status.", 0x55555555 & ~ServiceStatus.STATUS_CONNECTED & ~ServiceStatus.STATUS_SERVING, _control.getStatusCode());

        // boolean variants
        
        _control.setStatus(0);
        // Walks 0, then connected, then both, then serving only, then 0, so each boolean setter is
        // used in both directions.
        _control.setConnected(true);
        assertEquals("Unexpeced status.", ServiceStatus.STATUS_CONNECTED, _control.getStatusCode());
        _control.setServing(true);
        assertEquals("Unexpeced status.", ServiceStatus.STATUS_CONNECTED | ServiceStatus.STATUS_SERVING, _control.getStatusCode());
        _control.setConnected(false);
        assertEquals("Unexpeced status.", ServiceStatus.STATUS_SERVING, _control.getStatusCode());
        _control.setServing(false);
        assertEquals("Unexpeced status.", 0, _control.getStatusCode());
    }    
    
    /**
     * Counts callbacks. Identity equals keeps two instances as separate entries in the listener
     * set.
     */
    public static class MyStatusChangeListener
        implements StatusChangeListener
    {
        /**
         * -1 marks that no callback has happened since the last reset.
         */
        public int _status = -1;
        
        /**
         * Number of statusChange calls since construction or the last reset.
         */
        public int _changeCount = 0;
        
        /**
         * Puts both fields back to their start values so the next sequence counts from zero.
         */
        public void reset()
        {
            _status = -1;
            _changeCount = 0;
        }
        
        /**
         * Called by fireStatusChange with the code it compared, which is the value getStatusCode
         * returned at that moment.
         */
        public void statusChange(int statusCode)
        {
            _status = statusCode;
            ++_changeCount;
        }
        
        /**
         * The same as Object's identity equality, and hashCode is not overridden, so HashSet
         * lookups and equals agree.
         */
        public boolean equals(Object other) {
            return this == other;
        }
    }
    
    /**
     * AbstractControl is abstract, so the tests need this bare subclass.
     */
    public static class AbstractControlTester extends AbstractControl
    {
        /**
         * AbstractControl starts both the current and the last notified code at this value, so
         * building with 0 notifies no one.
         */
        public AbstractControlTester (int initialStatus) {
            super (initialStatus);
        }
    }
}
