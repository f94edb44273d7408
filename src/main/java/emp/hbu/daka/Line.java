/*
 * Carries one package-visible int field, firstWord, and no behaviour.
 */
package emp.hbu.daka;

public class Line {
    
    int firstWord;
    
}
