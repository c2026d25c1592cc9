package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * One RMS record store. Record 1 holds the name index, and each name's data sits in
 * record 2 plus its position in recordNames, so the list order must match the record ids.
 */
public final class RecordStorage {
   private String storeName;
   private Vector recordNames = new Vector(2);
   private Hashtable pendingStreams = new Hashtable();

   public RecordStorage() {
   }

   // record 1 holds the list of names; the data of each name follows from record 2 on
   public final void open(String name) {
      this.storeName = name;

      // If the store or its index can't be read, the exception is dropped and the name list stays
      // as it was.
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

         int count;
         for(count = stream.readUnsignedByte(); count > 0; --count) {
            this.recordNames.addElement(stream.readUTF());
         }

         stream.close();
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Throws for a name not in the index.
    */
   public final DataInputStream openInput(String key) throws Exception {
      if (!this.recordNames.contains(key)) {
         throw new Exception(key + " 记录不存在");
      } else {
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         byte[] data = store.getRecord(2 + this.recordNames.indexOf(key));
         store.closeRecordStore();
         return new DataInputStream(new ByteArrayInputStream(data));
      }
   }

   /**
    * Nothing is stored until save. With append, the existing record is preloaded so new
    * writes follow it; without it, the record is replaced on commit.
    */
   public final DataOutputStream openOutput(String key, boolean append) throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      int index = this.recordNames.indexOf(key);
      if (append && index > -1) {
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         buffer.write(store.getRecord(2 + index));
         store.closeRecordStore();
      }

      this.pendingStreams.put(key, buffer);
      return new DataOutputStream(buffer);
   }

   public final void save(String key) throws Exception {
      // Committing a name with no open writer does nothing.
      if (!this.pendingStreams.containsKey(key)) {
         return;
      }

      ByteArrayOutputStream buffer = (ByteArrayOutputStream)this.pendingStreams.get(key);
      this.pendingStreams.remove(key);
      byte[] data = buffer.toByteArray();
      RecordStore store = RecordStore.openRecordStore(this.storeName, true);
      int recordId;
      // A new name is added to the index, and record 1 is rewritten before the data is added. This
      // relies on the store handing out the next sequential id, which equals 2 plus the new
      // position.
      if ((recordId = this.recordNames.indexOf(key) + 2) < 2) {
         this.recordNames.addElement(key);
         // The data was already copied out by toByteArray, so the buffer can be reused for the
         // index.
         buffer.reset();
         // The name count is written as one byte, so the index holds at most 255 names.
         DataOutputStream indexStream;
         (indexStream = new DataOutputStream(buffer)).writeByte(this.recordNames.size());

         for(int i = 0; i < this.recordNames.size(); ++i) {
            indexStream.writeUTF((String)this.recordNames.elementAt(i));
         }

         indexStream.close();
         byte[] index = buffer.toByteArray();
         // An empty store gets the index as its first record, id 1.
         if (store.getNumRecords() < 1) {
            store.addRecord(index, 0, index.length);
         } else {
            store.setRecord(1, index, 0, index.length);
         }

         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(recordId, data, 0, data.length);
      }

      store.closeRecordStore();
   }
}
