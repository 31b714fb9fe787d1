/*
 * Contract for emitting nested maps and arrays of named or unnamed elements, where begin and end
 * calls must pair up and finish closes out the output.
 */
package org.selveno.modules.remotepublish;

interface DataWriter {

    /**
     * Shared writer that reports itself disabled and ignores every call, usable where no output is
     * wanted instead of a null check.
     */
    DataWriter NO_OP_DATA_WRITER = new DataWriter() {

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void beginMap(String name) {

        }

        @Override
        public void beginArray(String name) {
        }

        @Override
        public void element(String name, Object value) {
        }

        @Override
        public void endMap() {
        }

        @Override
        public void endArray() {
        }

        @Override
        public void endAll() {
        }

        @Override
        public boolean isNamedElementsStructure() {
            return false;
        }

        @Override
        public void finish(boolean success) {
        }
    };

    boolean isEnabled();

    void beginMap(String name);

    void beginArray(String name);

    void element(String name, Object value);

    void endMap();

    void endArray();

    void endAll();

    boolean isNamedElementsStructure();
    
    public void finish(boolean success);
}
