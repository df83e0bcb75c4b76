/*
 * Plain record of a conversation: ID is null before insert, Photo holds image bytes or null, Count
 * is the unread number, and date is formatted text.
 */
package dralatec.hiddenchatforwhatsapp;

public class Titles {


    public Integer ID;
    public String Title;
    public byte[] Photo;
    public Integer Count;
    public String date;



    public Titles(Integer ID, String Title, byte[] Photo, Integer Count, String date) {

        this.ID = ID;
        this.Title = Title;
        this.Photo = Photo;
        this.Count = Count;
        this.date = date;

    }

}
