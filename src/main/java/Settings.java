public class Settings { 
    int hunterSpeed;
    int mammothSpeed;
    int nHunters;
    int detectionDistance;

    /**
     * One byte per field in this fixed order, which is the record layout. Values up to 100 fit a
     * signed byte.
     */
    byte[] pack() { 
	byte[] data = new byte[4];
	data[0] = (byte)hunterSpeed;
	data[1] = (byte)mammothSpeed;
	data[2] = (byte)nHunters;
	data[3] = (byte)detectionDistance;
	return data;
    }

    void unpack(byte[] data) { 
	hunterSpeed = data[0];
	mammothSpeed = data[1];
	nHunters = data[2];
	detectionDistance = data[3];
    }

    Settings(byte[] data) { 
	unpack(data);
    }

    /**
     * Defaults used for a new store or when the store or its record cannot be read.
     */
    Settings() { 
	hunterSpeed = 80;
	mammothSpeed = 40;
	nHunters = 5;
	detectionDistance = 30;
    }

    static final int MAX_SPEED = 100;
    static final int MAX_HUNTERS = 9;
    static final int MAX_DISTANCE = 100;
}
