/*
 * Holds one decoded message chunk: its tag, its type code, its payload length and the decoded
 * value, filled either by the constructor or by set.
 */
package unnamed;

public final class DataChunk{
  public int tag;
  public int type;
  public int length;
  public Object data;

  public DataChunk(){
  }

  public DataChunk(int tag, int type, int length, Object data){
    set(tag, type, length, data);
  }

  public final void set(int tag, int type, int length, Object data){
    this.tag = tag;
    this.type = type;
    this.length = length;
    this.data = data;
  }

}
