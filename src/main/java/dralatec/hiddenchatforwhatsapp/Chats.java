/*
 * Holds one stored message as public fields that the adapter reads directly. The eight-argument
 * constructor sets every field, while the seven-argument one leaves ID null. A direction of "out"
 * marks an outgoing message, isGroup is a string tested with contains("true"), and group messages
 * keep "sender: body" in Text.
 */
package dralatec.hiddenchatforwhatsapp;

public class Chats {


    public Integer ID;
    public Integer id_tit;
    public String Title;
    public String Text;
    public String date;
    public String Photo;
    public String direction;
    public String isGroup;



    public Chats(Integer ID, String Title, String Text, String date,Integer id_tit,String Photo,String direction,String isGroup) {

        this.ID = ID;
        this.Title = Title;
        this.Text = Text;
        this.date = date;
        this.id_tit = id_tit;
        this.Photo = Photo;
        this.direction = direction;
        this.isGroup = isGroup;

    }

    public Chats(String Title, String Text, String date,Integer id_tit,String Photo,String direction,String isGroup) {

        this.Title = Title;
        this.Text = Text;
        this.date = date;
        this.id_tit = id_tit;
        this.Photo = Photo;
        this.direction = direction;
        this.isGroup = isGroup;

    }

    public String toString() {

        // The output leaves out direction and has no space before isGroup.
        return "  ID: " + ID + "    Title: " + Title + "    text: " + Text + "    date: " + date +"  ID Title:  "+ id_tit+"    photo: " + Photo + "isGroup:" + isGroup ;

    }

}
