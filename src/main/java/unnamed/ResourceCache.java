/*
 * Shares loaded resources by name with reference counting: acquire loads a resource on its first
 * request and counts every call, and release lowers the count and drops the entry at zero.
 * basePath is used only for that first load, and releasing a null or unknown name does nothing.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourceCache {
   private static Hashtable cache = new Hashtable();
   private static Hashtable refCounts = new Hashtable();

   public static Resource acquire(String name, String basePath) {
      Resource resource;
      if(cache.containsKey(name)) {
         resource = (Resource)cache.get(name);
      } else {
         resource = Resource.load(name, basePath);
         cache.put(name, resource);
      }

      Integer count;
      if((count = (Integer)refCounts.get(name)) == null) {
         count = new Integer(1);
      } else {
         count = new Integer(count.intValue() + 1);
      }

      refCounts.put(name, count);
      return resource;
   }

   public static void release(String name) {
      if(name == null) {
         return;
      }

      Integer count;
      if((count = (Integer)refCounts.get(name)) == null) {
         return;
      }

      if((count = new Integer(count.intValue() - 1)).intValue() == 0) {
         refCounts.remove(name);
         cache.remove(name);
      } else {
         refCounts.put(name, count);
      }

   }
}
