/*
 * Checks StandardManagedBeanName's string form, its parse round trip, equality and ordering. Every
 * test starts from one name holding a domain, six ordered keys and two extra keys.
 */
package com.dorvavia.management;

import junit.framework.TestCase;

public class StandardManagedBeanNameTest extends TestCase
{
    StandardManagedBeanName mob;
    
    public StandardManagedBeanNameTest(String name) { super(name); } 
    
    protected void setUp() throws Exception
    {
        // Keys are added out of output order, so testToString checks that the output order comes
        // from the class and not from insertion.
        mob = new StandardManagedBeanName();
        mob.set("extra1", "ex1");
        mob.set("extra2", "ex2");
        mob.set("application", "app1");
        mob.set("module", "mod1");
        mob.set("host", "host1");
        mob.set("name", "name1");
        mob.set("domain", "domain1");
        mob.set("component", "comp1");
        mob.set("group", "grp1");
    }
    
    public void testToString() throws Exception
    {
        String str = mob.toString();
        // The ordered keys come first, then the extra keys sorted by name.
        String str2="domain1:host=host1,application=app1,module=mod1,component=comp1,group=grp1,name=name1,extra1=ex1,extra2=ex2";
        
        assertEquals("toString broken", str, str2);
    }
    
    public void testStringConstructor() throws Exception
    {
        String str = mob.toString();
        StandardManagedBeanName copy = new StandardManagedBeanName(str);
        
        assertEquals("string parse broken", str, copy.toString());
    }

    public void testEquals() throws Exception
    {
        String str = mob.toString();
        StandardManagedBeanName copy = new StandardManagedBeanName(str);
        
        assertTrue("equals failed", mob.equals(copy));
        
        copy.set("extra3", "ex3");

        assertFalse("equals did not fail as expected", mob.equals(copy));
    }

    public void testCompareTo() throws Exception
    {
        String str = mob.toString();
        StandardManagedBeanName copy = new StandardManagedBeanName(str);
        
        assertEquals("compare to failed", 0, mob.compareTo(copy));

        // compare with existing values
        mob.set("name", null);
        
        // Traced: host through group match, then name is null in mob only. A null sorts first,
        // which gives exactly -1.
        assertEquals("compare to failed", -1, mob.compareTo(copy));
        
        copy.set("group", null);

        // Now group differs first: mob has grp1 and copy has null, which gives 1 before name is
        // reached.
        assertEquals("compare to failed", 1, mob.compareTo(copy));

        copy.set("name", null);
        mob.set("group", null);
        
        // Both names now lack group and name, so the ordered keys tie and the equal strings give
        // 0.
        assertEquals("compare to failed", 0, mob.compareTo(copy));

        // compare with non existing values
        copy.set("extra3", "ex3");
        
        // The ordered keys tie, so the strings decide: mob's string ends at extra2=ex2, while
        // copy's continues with extra3=ex3.
        assertTrue("compare to failed", mob.compareTo(copy) < 0);

        mob.set("extra3", "ex4");
        
        // ex4 sorts after ex3.
        assertTrue("compare to failed", mob.compareTo(copy) > 0);
    }

}
