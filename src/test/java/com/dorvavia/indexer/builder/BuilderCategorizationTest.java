package com.dorvavia.indexer.builder;

import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;

import java.util.Arrays;
import java.util.TreeSet;

import junit.framework.TestCase;

import org.apache.solr.common.SolrInputDocument;

/**
 * Document building per field: a categorization becomes tree_ (enumerable) and tag_ fields holding every entity
 * path, its prefixes and each entity alone, once each.
 */
public class BuilderCategorizationTest extends TestCase
{
    public void testDimensionsBecomeFieldsOfEntityPathsAndTheirParts() throws Exception
    {
        Entity sport = Entity.fromPathString("sport/soccer/goals");
        sport.addEntity(Entity.fromPathString("soccer"));
        Dimension section = new Dimension("section", "Section", true, Arrays.asList(sport));
        Dimension tag = new Dimension("dimension.Tag", "Tag", false, Arrays.asList(new Entity("Harbour traffic")));
        SolrInputDocument document = new SolrInputDocument();

        new BuilderCategorization(new BuilderDimension()).index(new SolrIndexDocument(document), Arrays.asList(section, tag));

        // the second sport/soccer path adds nothing new
        assertEquals(new TreeSet<Object>(Arrays.asList("sport/soccer/goals", "sport/soccer", "sport", "soccer", "goals")),
            new TreeSet<Object>(document.getFieldValues("tree_section")));
        assertEquals(5, document.getFieldValues("tree_section").size());
        assertEquals(Arrays.asList("Harbour traffic"), document.getFieldValues("tag_dimension.Tag"));
        assertEquals(2, document.getFieldNames().size());
    }
}
