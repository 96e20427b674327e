package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

public class Self implements Serializable {
    public String id;
    public String email;
    public String firstName;
    public String lastName;
}
