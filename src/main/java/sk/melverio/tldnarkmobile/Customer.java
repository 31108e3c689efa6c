package sk.melverio.tldnarkmobile;

public class Customer implements Comparable<Customer> {
    private String name;
    private int id;
    private Customer(){
    }
    public Customer(String name,int id){
        this.name=name;
        this.id=id;
    }
    public int compareTo(Customer customer) {
        // Orders by upper-cased name with the id appended as text after a separator, so equal
        // names are told apart by id and no name's digits run into an id; name must not be null.
        return (name.toUpperCase() + "\0" + id).compareTo(customer.getName().toUpperCase() + "\0" + customer.getId());
    }
    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    @Override
    public boolean equals(Object o){
        // Matches compareTo, as a TreeSet requires; the cast throws for objects that are not
        // customers.
        return (this.name.toUpperCase() + "\0" + this.id).equals(((Customer) o).getName().toUpperCase() + "\0" + ((Customer) o).getId());
    }
    @Override
    public int hashCode(){
        return (name.toUpperCase() + "\0" + this.id).hashCode();
    }
    @Override
    public String toString(){
        return this.name;
    }
}
