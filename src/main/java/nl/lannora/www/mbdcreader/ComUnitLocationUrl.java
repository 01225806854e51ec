/*
 * Pairs an integer id with a com unit URL string.
 */
package nl.lannora.www.mbdcreader;

public class ComUnitLocationUrl {
    public int Id;
    public String ComUnitUrl;
    public ComUnitLocationUrl(int id, String comUnitUrl){
        this.Id = id;
        this.ComUnitUrl = comUnitUrl;
    };
}
