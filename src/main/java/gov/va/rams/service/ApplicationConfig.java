/*
 * Registers the JAX-RS application at the root path and names the three REST resource classes the
 * runtime should serve from getClasses. The nested JSON provider configures MOXy to read and write
 * application/json without a wrapping root element, so bodies map straight onto entity fields.
 */
package gov.va.rams.service;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import org.eclipse.persistence.jaxb.rs.MOXyJsonProvider;

@ApplicationPath("")
public class ApplicationConfig extends Application
{
    @Override
    public Set<Class<?>> getClasses()
    {
        Set<Class<?>> resources = new HashSet<>();
        resources.add(ManageServiceREST.class);
        resources.add(MockServiceREST.class);
        resources.add(ServiceREST.class);
        return resources;
    }

    @Provider
    @Produces("application/json")
    @Consumes("application/json")
    public static class JSON extends MOXyJsonProvider
    {
        public JSON()
        {
            setIncludeRoot(false);
            // Empty collections are written as empty JSON arrays rather than left out, so clients
            // always see the field.
            setMarshalEmptyCollections(true);
        }
    }
   /**
    * Adds the JSON provider and the REST resources to the given set.
    * Not called by getClasses().
    */
    private void addRestResourceClasses(Set<Class<?>> resources) {
        resources.add(JSON.class);

        
        resources.add(ManageServiceREST.class);
        resources.add(MockServiceREST.class);
        resources.add(ServiceREST.class);
    }
}
