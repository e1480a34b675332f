/*
 * Interface with two accessors: a String from c(), a boolean from b().
 */
package g1;

public interface x_2 {
   String c();
   boolean b();
}
