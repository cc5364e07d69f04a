package unnamed;

public final class DataChunk{
  public int tag;
  public int low;
  public int high;
  public Object data;

  public DataChunk(){
  }

  public DataChunk(int type, int length, int type2, Object object){
    set(type, length, type2, object);
  }

  public final void set(int type, int length, int type2, Object object){
    tag = type;
    low = length;
    high = type2;
    data = object;
  }

}
