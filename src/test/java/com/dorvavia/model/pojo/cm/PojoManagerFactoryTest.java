/*
 * Stores a Person bean as content in a small file-based repository and reads it back through a
 * second manager, then makes a new version through a model manager and checks that both versions
 * stay readable. A second test writes a bean type through one persistent model domain and reads it
 * through another domain on the same repository. Each manager or domain needs a caller set before
 * it touches the repository.
 */
package com.dorvavia.model.pojo.cm;

import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.model.ModelDomainBaseTest.Address;
import com.dorvavia.model.ModelDomainBaseTest.Person;
import com.dorvavia.model.ModelDomainWithPersistence;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeBean;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.manager.ModelManager;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.test.common.TestBase;

/**
 * A POJO persisted as content in a tiny repository and read back.
 */
public class PojoManagerFactoryTest extends TestBase
{
    public void testPojoPersistedAsContent() throws Exception
    {
        // The subject passed to setCaller below, on whose behalf each repository call runs.
        CMSubject alice = new StdCMSubject("alice", "", "test");
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        // Default settings; the manager is bound to this repository and stores the bean with all
        // its attribute kinds.
        PojoManager pm = PojoManagerFactory.createPojoManager(repo, new PojoSettings());
        pm.setCaller(alice);

        Person p = new Person();
        p.setName("Ann");
        p.setAge(42);
        p.setAddress(new Address());
        p.getAddress().setCity("Oslo");
        p.setNicks(new String[] {"a", "b"});
        Address home = new Address();
        home.setCity("Rome");
        p.getHomes().add(home);
        p.getProps().put("k", "v");
        // Returns the version that was written; the content id of this first version is taken from
        // it.
        Object version = pm.commitPojoInNewStore(p, null);
        ContentId id = ((RealContentId) version).getContentId();

        // A separate manager reads the bean back by content id, so the values come from the
        // repository and not from the first manager.
        PojoManager other = PojoManagerFactory.createPojoManager(repo, new PojoSettings());
        other.setCaller(alice);
        Person q = (Person) other.getPojo(id);
        assertEquals("Ann", q.getName());
        assertEquals(42, q.getAge());
        assertEquals("Oslo", q.getAddress().getCity());
        assertEquals("b", q.getNicks()[1]);
        assertEquals("Rome", q.getHomes().get(0).getCity());
        assertEquals("v", q.getProps().get("k"));

        // a new version through the model manager
        ModelManager mm = ModelManagerFactory.createModelManager(repo, new PojoSettings());
        mm.setCaller(alice);
        // Gets a writable model of the current version, changes age and commits it as a new
        // version of the same content.
        ModelWrite m = mm.getCommittableModel(id);
        m.setAttribute("age", 43);
        mm.commitModel(m);
        // Reading by content id gives the newest version with 43, while reading by the saved
        // version still gives the original 42.
        assertEquals(43, ModelManagerFactory.createModelManager(other).getModel(id).getAttribute("age"));
        assertEquals(42, ((Person) other.getPojo(version)).getAge());
        // Closing the repository ends the test's use of its temporary directory.
        repo.close();
    }

    public void testModelTypeStoredAsContentReadByNewDomain() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        ModelDomainWithPersistence first = ModelDomainServiceContentFactory.createModelDomain("first", repo, true);
        first.setCaller(StdCMSubject.NOBODY_CALLER);
        // Adding the type to a persistent domain stores it as content in the repository.
        first.addModelType(new ModelTypeBean(first, null, Person.class, true));

        // a new domain (as after a restart) reads the type back from its content p.ModelType.<class>
        ModelDomainWithPersistence next = ModelDomainServiceContentFactory.createModelDomain("next", repo, true);
        next.setCaller(StdCMSubject.NOBODY_CALLER);
        // The new domain has no type of its own, so the lookup by class name finds the stored one,
        // with age still typed as int.
        ModelType mt = next.getModelType(Person.class.getName());
        assertTrue(mt instanceof ModelTypeBean);
        assertEquals(int.class.getName(), mt.getAttributeType("age").getName());
        repo.close();
    }
}
