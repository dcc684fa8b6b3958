/*
 * Tests the resources server and the struct resource holder. The first test starts the server
 * through its factory, finds its thread by name, stores Form resources and looks them up, then
 * releases and shuts down, expecting the thread to end and the lookups to fail. Form records each
 * dispose call in a shared list, and a change listener appends to that same list, so the order of
 * events can be checked. The second test blocks one thread in ResourceHolder.waitAndClose and lets
 * it go by requesting a stop.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResourcesServerTest {

    /** A resource as a caller of the server would give it. */
    static class Form implements Resource {
        final String type, name;
        final List<String> events;

        Form(String type, String name, List<String> events) {
            this.type = type;
            this.name = name;
            this.events = events;
        }

        public String getName() { return name; }
        public String getType() { return type; }
        public ResourceTask getTask() { return null; }
        public void setTask(ResourceTask task) { }
        public boolean isLoaded() { return true; }
        public void setHandle(ResourceHandle handle) { }
        /**
         * The copy shares the events list, so a disposed copy would show up in the same list.
         */
        public Resource copy() { return new Form(type, name, events); }
        public void setSource(String source) { }
        public void unload() { }
        public void dispose() { events.add("dispose " + name); }
    }

    /**
     * Searches every live thread for the server's worker by its exact name, giving null if there
     * is none.
     */
    private static Thread serverThread() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Wątek serwera zasobów")).findFirst().orElse(null);
    }

    @Test
    void serverFindsResourcesAndShutdownEndsItsThread() throws Exception {
        ResourcesServerConfig config = new ResourcesServerConfig();
        config.logger = LoggerFactory.getRootLogger();
        // With startOnCreate set, creating the server is enough to start its thread.
        config.startOnCreate = true;
        ResourcesServer server = ResourcesServerFactory.create(config);
        Thread thread = serverThread();
        assertTrue(thread != null && thread.isAlive());

        List<String> events = new ArrayList<>();
        Form stored = new Form("Form", "Paragon", events);
        server.addResource(stored);
        // Same name as the stored Form but a different type, so the lookup below has to match on
        // type as well as name.
        server.addResource(new Form("Report", "Paragon", events));
        server.addListener(() -> events.add("change"));

        // Type and name are matched regardless of case, and the server hands back a copy rather
        // than the stored object.
        Resource found = server.getResource("FORM", "paragon");
        assertEquals("Form", found.getType());
        assertNotSame(stored, found);
        ResourceLookupException e = assertThrows(ResourceLookupException.class, () -> server.getResource("Form", "Faktura"));
        assertEquals(ResourceErrorCode.RESOURCE_NOT_FIND, e.getCode());

        server.releaseResources();
        server.shutdown();
        thread.join(2000);
        assertFalse(thread.isAlive());
        // Exactly two disposals, one per stored resource, come before the single change event; the
        // copy returned by the lookup is never disposed.
        assertEquals(List.of("dispose Paragon", "dispose Paragon", "change"), events);
        assertThrows(ResourceLookupException.class, () -> server.getResource("Form", "Paragon"));
    }

    @Test
    void structHandleWaitsUntilStopIsRequested() throws Exception {
        ResourceHolder holder = ResourceHolder.createStruct(new DataMap(), null);
        assertEquals(HandleType.UdrStruct, holder.getType());
        // waitAndClose blocks this thread until a stop is requested.
        Thread waiter = new Thread(() -> holder.waitAndClose("/a", true));
        waiter.start();
        Thread.sleep(150);
        // While the waiter is blocked, the holder reports itself closed.
        assertTrue(waiter.isAlive() && holder.isClosed());
        holder.setStopRequested(true);
        waiter.join(2000);
        // Once the waiter returns, the holder is open again and the stop request is cleared, while
        // the path given to waitAndClose is kept.
        assertFalse(waiter.isAlive() || holder.isClosed() || holder.isStopRequested());
        assertEquals("/a", holder.getPath());
    }
}
